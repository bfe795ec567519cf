/*
 * Passes the repository's installation ID, possibly null, straight to callers.
 */
package io.soldelio

class InstallationIdSource(
		private val installationIdRepo: InstallationIdRepository
) {
	fun getSavedInstallationId(): String? {
		return installationIdRepo.getInstallationId()
	}
}
