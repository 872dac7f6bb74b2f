/*
 * Holds one reward as Gson parses it from a bundle's JSON, keeping the raw strings and deriving
 * typed values from them. The validity dates and usage mode are recomputed from those strings on
 * every read, so assigning validFrom, validTo or usage directly has no effect. isValid checks a
 * date against that window, and imagePath depends on inBundle, which RewardBundle.loadBundle sets.
 */
package uk.co.lanbetro.core.model

import com.google.gson.annotations.SerializedName
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

typealias Rewards = List<Reward>

class Reward{
    @SerializedName("reward_id") var rewardId:String = ""
    @SerializedName("name") var name:String = ""
    @SerializedName("description") var description:String? = null
    @SerializedName("display_code") var displayCode:String = ""
    @SerializedName("image") var image:String? = null
    @SerializedName("usage") var usageString:String = "once"
    @SerializedName("valid_from") var validFromString:String? = null
    @SerializedName("valid_to") var validToString:String? = null
    @SerializedName("trail_id") var linkedTrailBundleId: String? = null
    // Defaults to true when the JSON omits it; only with false and no linked trail does
    // RewardBundle treat the reward as available without a stored award.
    @SerializedName("custom_awarder") var customAwarder: Boolean = true

    var inBundle: RewardBundle? = null
    var validFrom: Date? = null
        get() = dateFromString(validFromString)
    var validTo: Date? = null
        get() = dateFromString(validToString)
    @SerializedName("_usage") var usage: RewardUsage = RewardUsage.ONCE
        get() = if (usageString == "unlimited") RewardUsage.UNLIMITED else RewardUsage.ONCE

    // Returns null for a null string; an unparseable string throws ParseException instead of
    // returning null.
    fun dateFromString(dateString: String?) : Date? {
        if (dateString == null) return null
        dateString.trimEnd('Z')
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        // A trailing Z makes the time read as UTC, otherwise it is read in the device's default
        // time zone.
        if (dateString.endsWith('Z')) df.timeZone = TimeZone.getTimeZone("UTC")
        return df.parse(dateString)
    }

    // Both bounds are inclusive and a missing bound is open, so a reward with neither date is
    // valid at any moment; forDate defaults to now.
    fun isValid(forDate: Date = Date()) : Boolean {
        if (validFrom == null && validTo == null) return true
        if (validFrom == null && validTo != null && (forDate.before(validTo) || forDate == validTo)) return true
        if (validTo == null && validFrom != null && (forDate.after(validFrom) || forDate == validFrom)) return true
        if (validTo != null && validFrom != null && (forDate.after(validFrom) || forDate == validFrom) && (forDate.before(validTo) || forDate == validTo)) return true;
        return false;
    }

    // Null until loadBundle attaches the reward to its bundle, or when the reward has no image; the
    // image name is resolved against that bundle's content folder.
    fun imagePath(): File? {
        return if (inBundle != null && image != null) File(inBundle!!.pathToBundleContent, image) else null
    }

}
