/*
 * Returns the stored installation ID, creating and saving a random one on first use.
 */
package io.soldelio

class InstallationIdRepository(
		private val installationStorage: InstallationStorage
) {
	fun getInstallationId(): String = installationStorage.load() ?: randomId().also {
		installationStorage.save(it)
	}
}
