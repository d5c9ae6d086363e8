package utils;

/**
 * Frees what this process can free by itself: it runs pending finalizers and asks the garbage
 * collector to run. Other apps' memory is not touched here.
 */
public class MemoryCleaner {

    private MemoryCleaner() {
    }

    public static void clean() {
        System.runFinalization();
        Runtime.getRuntime().gc();
    }
}
