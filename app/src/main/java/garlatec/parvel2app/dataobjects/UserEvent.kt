/*
 * Maps one "UserEvent" row, keyed by Id and indexed by child and entry time, with its payload held
 * as a JSON string. The type property converts the stored eventType text to UserEventType.
 * eventParsed(Class) decodes eventData with Gson once and caches the result in a field that
 * neither DynamoDB nor Java serialization keeps.
 */
package garlatec.parvel2app.dataobjects

import android.util.Log
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBNativeBoolean
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable
import com.google.gson.Gson
import java.io.Serializable

@DynamoDBTable(tableName = "UserEvent")
class UserEvent : Serializable {
    @DynamoDBHashKey(
        attributeName = "Id"
    )
    var eventId: String? = null

    @DynamoDBIndexHashKey(
        attributeName = "ChildId",
        globalSecondaryIndexName = "ChildId-EntryTimestamp-index"
    )
    var childId: String? = null

    @DynamoDBAttribute(
        attributeName = "EventData"
    )
    var eventData: String? = null

    @DynamoDBAttribute(
        attributeName = "EventType"
    )
    var eventType: String? = null

    @DynamoDBAttribute(
        attributeName = "EntryTimestamp"
    )
    var entryTimestamp: String? = null

    @DynamoDBAttribute(
        attributeName = "IsDeleted"
    )
    @DynamoDBNativeBoolean
    var deleted: Boolean = false

    @DynamoDBIgnore
    @Transient
    var eventParsed: Any? = null

    @DynamoDBIgnore
    var type: UserEventType? = null
        set(value) {
            field = value
            // Assigning null throws NullPointerException through !!, so the type can only be set
            // here, never cleared.
            eventType = value!!.name
        }
        get() {
            if (eventType != null) {
                // An eventType text that is not in the enum is logged and yields null instead of
                // throwing.
                return try {
                    UserEventType.valueOf(eventType!!)
                } catch (e: Exception) {
                    Log.e("UserEvent", "Could not parse dynamo UserEvent, missing in enum declaration!")
                    null
                }
            }
            return null
        }

    @DynamoDBIgnore
    fun <T> eventParsed(type: Class<T>): T? {
        if (eventData != null) {
            // After the first decode the cache ignores the class argument, so each later call
            // returns that first object cast to the requested type.
            if (eventParsed == null) {
                eventParsed = Gson().fromJson(eventData, type)
            }
            return eventParsed as T
        }
        return null
    }
}
