/*
 * Holds the SDK's current environment, which starts as production, and lets callers switch it
 * either by name or from the build configuration. Both switchers compare names without regard to
 * case. When nothing matches, they keep the current environment, so an unknown name never resets
 * it.
 */
package blueid.access.sdk

object BlueEnvironment {
	private var current: EnvironmentConfig = ProdEnvironment.instance

	@JvmStatic
	val environment: EnvironmentConfig get() = current

	@JvmStatic
	val devEnvironmentType: EnvironmentConfig get() = DevEnvironment.instance

	@JvmStatic
	val prodEnvironmentType: EnvironmentConfig get() = ProdEnvironment.instance

	@JvmStatic
	fun getEnvironmentType(env: String): EnvironmentConfig {
		current = when {
			env.contentEquals(prodEnvironmentType.name, true) -> prodEnvironmentType
			env.contentEquals(devEnvironmentType.name, true) -> devEnvironmentType
			else -> current
		}

	   return current
	}

	@JvmStatic
	fun buildEnvironmentType() :EnvironmentConfig {
		current = when {
			prodEnvironmentType.name.contentEquals(BuildConfig.ENVIRONMENT, true)-> {
				prodEnvironmentType
			}
			devEnvironmentType.name.contentEquals(BuildConfig.ENVIRONMENT, true)-> {
				devEnvironmentType
			}
			else -> {
				current
			}
		}
		return current
	}
}
