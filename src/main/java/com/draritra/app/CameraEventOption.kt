package com.draritra.app

// TODO(J18): the camera live sync issue fills this from the API.
data class CameraEventOption(
    val id: String,
    val name: String,
    val type: String,
    val uploadUrl: String,
    val folders: List<Pair<Long, String>>
)
