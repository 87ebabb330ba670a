/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

/** Group chat (chat/*): issue 9. */
final class ChatCalls {
    private ChatCalls() {}

    static void register(Routes routes) {
    }
}
