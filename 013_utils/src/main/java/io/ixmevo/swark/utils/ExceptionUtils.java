package io.ixmevo.swark.utils;

public final class ExceptionUtils {

    private ExceptionUtils() {
        // Prevent instantiation
    }

    /**
     * Rethrows the throwable unchanged, checked or not, without declaring it. Never returns
     * normally.
     */
    public static void sneakyThrow(Throwable throwable) {
        ExceptionUtils.<RuntimeException>throwUnchecked(throwable);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
