package dev.ralvilia

import androidx.room.Entity
import androidx.room.PrimaryKey
import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.Protocol
import dev.ralvilia.ir.RemoteProfile

/**
 * One saved remote. [profile] holds the ProfileCodec JSON, or a [RemoteBlobHeader] when the
 * profile was too large to keep in the row (see RemoteDao.save); [position] is the manual card
 * order and [lastUsed] the epoch milliseconds of the last open.
 */
@Entity(tableName = "remotes")
data class RemoteRow(
    @PrimaryKey val id: String,
    val name: String,
    val profile: String,
    val position: Int,
    val lastUsed: Long,
) {
    /**
     * The profile as far as the row alone tells it, without touching blob files: inline JSON
     * decodes fully, while a blob header gives a summary with no buttons, which callers hydrate
     * through RemoteDao.loadProfile when they need the keys. Null when neither decodes. The name is
     * the row's, which rename() updates.
     */
    fun decodeSummary(): RemoteProfile? {
        val header = RemoteBlobHeader.parse(profile)
            ?: return ProfileCodec.decode(profile).getOrNull()?.copy(name = name)
        // The header carries no protocol; RAW is a valid name and nothing is sent from a summary.
        return RemoteProfile(
            version = 1,
            id = header.id,
            name = name,
            deviceType = header.deviceType,
            brand = header.brand,
            protocol = Protocol.RAW.name,
            buttons = emptyMap(),
            acProtocol = header.acProtocol,
        )
    }
}
