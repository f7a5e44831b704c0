package com.obrovio.core.data.pkg

import com.google.gson.annotations.SerializedName

/**
 * metadata.json of an update package: the resources of the platform, languages and client, of each
 * application version and layout, and the entity data pages it holds.
 */
class Package(
    @SerializedName("PlatformResources") val platformResources: PkgResource? = null,
    @SerializedName("LanguageResources") val languageResources: PkgLanguageResource? = null,
    @SerializedName("ClientResources") val clientResources: PkgResource? = null,
    @SerializedName("Applications") val applications: Array<PkgApplication> = arrayOf(),
    @SerializedName("Layouts") val layouts: Array<PkgLayout> = arrayOf(),
    @SerializedName("Entities") val entities: Array<PkgEntity> = arrayOf()
)

/** Resources of one application version. */
class PkgApplication(
    @SerializedName("VersionId") val versionId: Long = 0,
    @SerializedName("Resources") val resources: PkgResource? = null
)

/** Resources of one layout. */
class PkgLayout(
    @SerializedName("Id") val id: Long = 0,
    @SerializedName("Resources") val resources: PkgResource? = null
)

/** An entity's data: pages named 1..n in the folder Path; Date is the new sync date. */
class PkgEntity(
    @SerializedName("Id") val id: Long = 0,
    @SerializedName("Path") val path: String? = null,
    @SerializedName("Date") val date: String? = null
)

/** One page of an entity's data: the rows (column name to value) and the entity's row count. */
class PkgEntityResponse(
    @SerializedName("Data") val data: PkgEntityData? = null,
    @SerializedName("RegCount") val regCount: Int = 0
)

/**
 * Nested inside PkgEntityResponse's own "Data", so a page reads
 * {"Data":{"Data":[{...}]},"RegCount":n}. Each row maps column name to value, and Gson gives
 * numbers as Double. Every parameter has a default, so Kotlin adds a no-arg constructor and a
 * missing key leaves an empty array.
 */
class PkgEntityData(
    @SerializedName("Data") val data: Array<Map<String, Any?>> = arrayOf()
)
