/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

/** Growth records (note/*): issue 4. */
final class GrowCalls {
    private GrowCalls() {}

    static void register(Routes routes) {
    }
}
