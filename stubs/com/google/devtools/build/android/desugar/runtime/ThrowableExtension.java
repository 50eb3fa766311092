/*
 * Stand-in for the desugar runtime's ThrowableExtension, which is not served: prints the stack
 * trace as Throwable does.
 */
package com.google.devtools.build.android.desugar.runtime;

public class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
