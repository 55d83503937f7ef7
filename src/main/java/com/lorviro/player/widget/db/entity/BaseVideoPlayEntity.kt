/*
 * Nullable id, guid and name row passed to and returned by the video DAO.
 */
package com.lorviro.player.widget.db.entity

data class BaseVideoPlayEntity(
    var id: Int? = null,
    var guid: String? = null,
    var name: String? = null,
)
