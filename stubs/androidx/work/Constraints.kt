// Stand-in for androidx.work's Constraints and NetworkType (no registry here serves androidx.work), not its code.
package androidx.work

/** What a piece of work needs before it runs. */
enum class NetworkType { NOT_REQUIRED, CONNECTED }

/** The conditions a work request needs; only the network type is kept. */
class Constraints(val requiredNetworkType: NetworkType) {
    class Builder {
        private var networkType = NetworkType.NOT_REQUIRED

        fun setRequiredNetworkType(networkType: NetworkType) = apply { this.networkType = networkType }

        fun build() = Constraints(networkType)
    }

    companion object {
        @JvmField val NONE = Constraints(NetworkType.NOT_REQUIRED)
    }
}
