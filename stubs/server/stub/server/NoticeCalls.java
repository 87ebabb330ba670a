/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

/** Notices and class albums (bulletin/*, album/*): issue 8. */
final class NoticeCalls {
    private NoticeCalls() {}

    static void register(Routes routes) {
    }
}
