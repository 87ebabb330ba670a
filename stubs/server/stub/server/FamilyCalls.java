/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

/** A child's family (relation/*, user/invite, user/getFamily): issue 5. */
final class FamilyCalls {
    private FamilyCalls() {}

    static void register(Routes routes) {
    }
}
