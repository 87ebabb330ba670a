/*
 * Stand-in of the app's back end, for tests and local runs (in memory; not the real service).
 */
package stub.server;

/** The week's lessons and menus (clasx/listSyllabuses, school/listCookbooks...): issue 10. */
final class LessonMealCalls {
    private LessonMealCalls() {}

    static void register(Routes routes) {
    }
}
