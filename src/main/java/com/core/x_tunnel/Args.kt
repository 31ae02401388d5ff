package com.core.x_tunnel

// Arguments of VpnPlugin's commands, read from the call's JSON by Invoke.parseArgs. A field left
// out keeps its default.

class StartVpnArgs {
    var configPath: String? = null
    var nodeName: String? = null
    var configContent: String? = null
}

class SetAccessControlModeArgs {
    var mode: String? = null
}

class SetAccessControlPackagesArgs {
    var packages: List<String> = emptyList()
}

class SetConfigArgs {
    var content: String = ""
}

class UpdateServiceSettingsArgs {
    var bypassPrivateNetwork: Boolean? = null
    var accessControlMode: String? = null
    var accessControlPackages: List<String>? = null
    var dnsHijacking: Boolean? = null
    var allowBypass: Boolean? = null
    var allowIpv6: Boolean? = null
    var tunStackMode: String? = null
    var dynamicNotification: Boolean? = null
    var autoConnect: Boolean? = null
}
