package e

/**
 * Marks a class whose members are called from native code.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class UsedByNative
