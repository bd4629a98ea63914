// Stand-in for the host's getter form of the background executor.
package jetbrains.charisma.persistent

fun getQuartzThreadExecutor(): QuartzThreadExecutor = quartzThreadExecutor
