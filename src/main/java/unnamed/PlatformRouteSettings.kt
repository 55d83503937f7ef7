/*
 * Carries route settings as a positional list: toList and fromList share the order type, uuid,
 * name, args, preventPopGesture, with type stored as its raw int.
 */
package unnamed

data class PlatformRouteSettings (

  val type: PlatformRouteType? = null,
  val uuid: String? = null,
  val name: String? = null,
  val args: Any? = null,
  val preventPopGesture: Boolean? = null

)
 {
  fun toList(): List<Any?> {
    return listOf(type?.raw, uuid, name, args, preventPopGesture)
  }
  companion object {
    fun fromList(__pigeon_list: List<Any?>): PlatformRouteSettings {
      // A wrongly typed element or a list shorter than five throws instead of giving null.
      val type = (__pigeon_list[0] as Int?)?.let { number -> PlatformRouteType.ofRaw(number) }
      val uuid = __pigeon_list[1] as String?
      val name = __pigeon_list[2] as String?
      val args = __pigeon_list[3]
      val preventPopGesture = __pigeon_list[4] as Boolean?
      return PlatformRouteSettings(type, uuid, name, args, preventPopGesture)
    }
  }
}
