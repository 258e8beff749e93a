package com.draritra.app

/**
 * One event of the camera live sync sheet, as DataRepository.fetchCameraEvents reads it from the
 * API. folders are (id, name) pairs; a blank uploadUrl means the API's own camera upload is used.
 */
data class CameraEventOption(
    val id: String,
    val name: String,
    val type: String,
    val uploadUrl: String,
    val folders: List<Pair<Long, String>>
)
