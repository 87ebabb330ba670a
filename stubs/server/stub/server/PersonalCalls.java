/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

/** The personal tab (user/modify, user/setNotify, setActionFlag, student/modify...): issue 11. */
final class PersonalCalls {
    private PersonalCalls() {}

    static void register(Routes routes) {
    }
}
