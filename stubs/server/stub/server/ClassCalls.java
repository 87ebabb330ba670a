/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

/** Staff homes and the class tab (clasx/*, student/listClassStudents, hints): issue 6. */
final class ClassCalls {
    private ClassCalls() {}

    static void register(Routes routes) {
    }
}
