/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

/** A director's staff and classes (user/recruit, user/dismiss, clasx/create, clasx/modify, clasx/stop...): issue 7. */
final class StaffCalls {
    private StaffCalls() {}

    static void register(Routes routes) {
    }
}
