/*
 * Holds the settings for a P2P connection and converts them to and from a positional list of
 * twelve entries. toList and decode must keep the same index order. The protocol version goes at
 * index 0 as its raw Int, then come token, server address and port, then the remaining strings.
 * decode casts each slot directly, so a list shorter than twelve entries, or one with a wrong type
 * in a slot, throws.
 */
package unnamed

/**
 * P2P 连接配置，可与列表形式互相转换。
 */
data class P2PConnectConfig (
  /** 协议版本。 */
  val protocolVersion: ProtocolVersion?,
  /** 令牌。 */
  val token: String?,
  /** P2P 服务器地址。 */
  val serverIp: String?,
  /** P2P 服务器端口。 */
  val port: Long?,
  /** 运行 ID。 */
  val runId: String?,
  /** 日志级别。 */
  val logLevel: String?,
  /** STUNNEL 服务器地址。 */
  val stunnelServer: String?,
  /** STUN 用户名。 */
  val stunUserName: String?,
  /** 传输协议。 */
  val transportProtocol: String?,
  /** 访客服务器 ID。 */
  val visitServerId: String?,
  /** 访客名称。 */
  val visitorName: String?,
  /** 访问密钥。 */
  val visitSecretKey: String?
) {
  fun toList(): List<Any?> {
    return listOf(
      protocolVersion?.raw,
      token,
      serverIp,
      port,
      runId,
      logLevel,
      stunnelServer,
      stunUserName,
      transportProtocol,
      visitServerId,
      visitorName,
      visitSecretKey
    )
  }

  companion object {
    /**
     * The port at index 3 may arrive as Int or Long and is widened to Long, so 8080 as an Int
     * becomes 8080L, while null stays null.
     */
    fun decode(list: List<Any?>): P2PConnectConfig {
      return P2PConnectConfig(
        protocolVersion = (list[0] as Int?)?.let { ProtocolVersion.ofRaw(it) },
        token = list[1] as String?,
        serverIp = list[2] as String?,
        // 端口可能以 Int 或 Long 传入
        port = list[3].let { if (it is Int) it.toLong() else it as Long? },
        runId = list[4] as String?,
        logLevel = list[5] as String?,
        stunnelServer = list[6] as String?,
        stunUserName = list[7] as String?,
        transportProtocol = list[8] as String?,
        visitServerId = list[9] as String?,
        visitorName = list[10] as String?,
        visitSecretKey = list[11] as String?
      )
    }
  }
}
