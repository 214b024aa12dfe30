/*
 * Forwards the static info, warn and error calls to a private forest Tree, which loops over the
 * current trees array and passes each message with its arguments to every Tree in it. Because
 * trees starts as an empty array, a call logs nothing until code in this package assigns it.
 */
package logging;

/**
 * Static facade that forwards log calls to the registered trees.
 */
public final class Log {

    public static void info(String message, Object... args) {
        forest.info(message, args);
    }

    public static void warn(String message, Object... args) {
        forest.warn(message, args);
    }

    public static void error(String message, Object... args) {
        forest.error(message, args);
    }

    public static abstract class Tree {

        public abstract void info(String message, Object... args);

        public abstract void warn(String message, Object... args);

        public abstract void error(String message, Object... args);

    }

    private static final Tree forest = new Tree() {

        @Override
        public void info(String message, Object... args) {
            for (Tree t : trees) {
                t.info(message, args);
            }
        }

        @Override
        public void warn(String message, Object... args) {
            for (Tree t : trees) {
                t.warn(message, args);
            }
        }

        @Override
        public void error(String message, Object... args) {
            for (Tree t : trees) {
                t.error(message, args);
            }
        }

    };

    private static final Tree[] noTrees = new Tree[0];

    /**
     * Volatile, so each logging call sees the latest array. A for-each loop reads this field once,
     * so it keeps walking that same array even if the field is reassigned during the loop.
     */
    static volatile Tree[] trees = noTrees;

}
