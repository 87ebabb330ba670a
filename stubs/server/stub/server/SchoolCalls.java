/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

/** The kindergarten (school/modify, school search, class applications): issue 12. */
final class SchoolCalls {
    private SchoolCalls() {}

    static void register(Routes routes) {
    }
}
