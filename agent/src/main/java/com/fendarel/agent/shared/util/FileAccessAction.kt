/*
 * Maps each file operation to the RpcAction that access rules must name; uploads are checked
 * against the UPLOAD_BEGIN action.
 */
package com.fendarel.agent.shared.util

import com.fendarel.agent.proto.RpcAction

enum class FileAccessAction(val rpcAction: RpcAction) {
    UPLOAD(RpcAction.RPC_ACTION_FS_UPLOAD_BEGIN),
    DOWNLOAD(RpcAction.RPC_ACTION_FS_DOWNLOAD_BEGIN),
    REMOTE_UPLOAD(RpcAction.RPC_ACTION_FS_REMOTE_UPLOAD)
}
