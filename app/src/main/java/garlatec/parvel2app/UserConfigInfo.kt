/*
 * Packs the user's info, their households and two account flags into an Android Parcelable so the
 * whole configuration can pass between components. Writing puts the user info, the typed household
 * list and the two flags into the parcel in that order, and the Parcel constructor reads them back
 * in the same sequence. CREATOR hands parcels to that constructor. loadFromStorage builds an
 * instance from the local cache instead.
 */
package garlatec.parvel2app

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import kotlin.TypeCastException

import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.UserInfo
import garlatec.parvel2app.utils.CacheUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBUserConfigInfoCallback

/**
 * userInfo and households are fixed at construction, while the two flags stay mutable and are
 * restored only after both constructor arguments have been read.
 */
class UserConfigInfo(val userInfo: UserInfo,
                     val households: List<Household>): Parcelable {
    var accountIsLinked: Boolean = false
    var accountIsShared: Boolean = false

    /** The household whose active children include [child]; first() throws if there is none. */
    fun householdOf(child: Child): Household = households.first { h -> h.activeChildList.any { it.id == child.id } }

    /**
     * Reads fields in the order writeToParcel writes them, so changing one side means changing the
     * other; a null user info fails fast with TypeCastException.
     */
    constructor(parcel: Parcel) : this(
            parcel.readParcelable(UserInfo::class.java.classLoader) ?: throw TypeCastException("null cannot be cast to non-null type garlatec.parvel2app.dataobjects.UserInfo"),
            getHouseholdList(parcel)
    ) {
        accountIsLinked = parcel.readByte() != 0.toByte()
        accountIsShared = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(out: Parcel?, flags: Int) {
        out!!.writeParcelable(userInfo, flags)
        out.writeTypedList(households)
        out.writeInt(if(accountIsLinked) 1 else 0)
        out.writeInt(if(accountIsShared) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through a static field named CREATOR, which this named companion
     * object provides.
     */
    companion object CREATOR : Parcelable.Creator<UserConfigInfo> {
        override fun createFromParcel(parcel: Parcel): UserConfigInfo {
            return UserConfigInfo(parcel)
        }

        override fun newArray(size: Int): Array<UserConfigInfo?> {
            return arrayOfNulls(size)
        }

        /**
         * The locally cached households with the given user info, or null when nothing is cached.
         * CacheUtil reports synchronously, so the result is there on return.
         */
        fun loadFromStorage(context: Context, userInfo: UserInfo): UserConfigInfo? {
            // Captured by the callback so onCompleted can set it; it stays null if onFailure runs
            // instead.
            var cachedUserConfigInfo: UserConfigInfo? = null
            CacheUtil.getLocalCachedUserConfig(context, userInfo, object : AWSDynamoDBUserConfigInfoCallback {
                override fun onCompleted(userConfigInfo: UserConfigInfo) {
                    cachedUserConfigInfo = userConfigInfo
                }

                override fun onFailure(exception: Exception) {
                }
            })
            return cachedUserConfigInfo
        }

        /**
         * Fills a new list using Household.CREATOR, matching the writeTypedList call that wrote
         * the households.
         */
        private fun getHouseholdList(parcel: Parcel): MutableList<Household> {
            val householdList = mutableListOf<Household>()
            parcel.readTypedList(householdList, Household.CREATOR)
            return householdList
        }
    }
}
