// Stand-in for the Stream Chat Android SDK: the chat service itself, kept in memory and shared by
// every ChatClient in the process (users, channels, members, messages, reads, typing, watchers).
package io.getstream.chat.android.client

import io.getstream.chat.android.client.api.models.FilterObject
import io.getstream.chat.android.client.errors.ChatError
import io.getstream.chat.android.client.events.ChatEvent
import io.getstream.chat.android.client.events.MessageReadEvent
import io.getstream.chat.android.client.events.NewMessageEvent
import io.getstream.chat.android.client.events.NotificationAddedToChannelEvent
import io.getstream.chat.android.client.events.TypingStartEvent
import io.getstream.chat.android.client.events.TypingStopEvent
import io.getstream.chat.android.client.events.UserStartWatchingEvent
import io.getstream.chat.android.client.events.UserStopWatchingEvent
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.ChannelUserRead
import io.getstream.chat.android.client.models.Member
import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.client.models.User
import io.getstream.chat.android.client.utils.Result
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

internal object ChatService {

    private class ChannelState(val cid: String) {
        val extraData = mutableMapOf<String, Any>()
        val memberIds = LinkedHashSet<String>()
        val messages = mutableListOf<Message>()
        val lastRead = mutableMapOf<String, Date>()
        val typing = LinkedHashSet<String>()
        val watchers = LinkedHashSet<String>()
    }

    private val users = mutableMapOf<String, User>()
    private val connections = mutableMapOf<String, Int>()
    private val devices = mutableMapOf<String, MutableSet<String>>()
    private val channels = mutableMapOf<String, ChannelState>()
    private val listeners = CopyOnWriteArrayList<(ChatEvent) -> Unit>()

    fun subscribe(listener: (ChatEvent) -> Unit) {
        listeners += listener
    }

    fun unsubscribe(listener: (ChatEvent) -> Unit) {
        listeners -= listener
    }

    private fun emit(event: ChatEvent) {
        listeners.forEach { it(event) }
    }

    /** The user as the service knows them now, online while any client is connected as them. */
    @Synchronized
    fun user(id: String): User {
        val known = users[id] ?: User(id)
        // Online here means only that some ChatClient in this process is connected as the user,
        // not presence as the real service reports it for all of the user's devices.
        return known.copy(extraData = known.extraData.toMutableMap(), online = (connections[id] ?: 0) > 0)
    }

    @Synchronized
    fun connect(user: User): User {
        val known = users[user.id]
        users[user.id] = User(user.id, ((known?.extraData ?: emptyMap()) + user.extraData).toMutableMap())
        connections[user.id] = (connections[user.id] ?: 0) + 1
        return user(user.id)
    }

    @Synchronized
    fun disconnect(userId: String) {
        val left = (connections[userId] ?: 0) - 1
        connections[userId] = maxOf(left, 0)
        if (left > 0) return
        channels.values.filter { it.watchers.remove(userId) }.forEach { emit(UserStopWatchingEvent(it.cid, user(userId))) }
    }

    @Synchronized
    fun addDevice(userId: String, token: String): Result<Unit> {
        if (token.isBlank()) return Result<Unit>(ChatError("device token is empty"))
        devices.getOrPut(userId) { mutableSetOf() } += token
        return Result(Unit)
    }

    @Synchronized
    fun createChannel(cid: String, userId: String, memberIds: List<String>, extraData: Map<String, Any>): Result<Channel> {
        val state = channels.getOrPut(cid) { ChannelState(cid) }
        state.memberIds += memberIds
        state.extraData += extraData
        emit(NotificationAddedToChannelEvent(cid, user(userId)))
        return Result(snapshot(state, userId, Int.MAX_VALUE))
    }

    /**
     * No sort reaches this method, so channels always come newest last message first, with
     * channels that have no messages ranked as if their last message were at time zero and so
     * last; the SDK instead orders by the QuerySort the caller passes.
     */
    @Synchronized
    fun queryChannels(userId: String, filter: FilterObject, offset: Int, limit: Int, messageLimit: Int): List<Channel> =
        channels.values
            .filter { state -> filter.matches { field -> channelField(state, field) } }
            .map { snapshot(it, userId, messageLimit) }
            .sortedByDescending { it.lastMessageAt ?: Date(0) }
            .drop(offset)
            .take(limit)

    @Synchronized
    fun queryMembers(cid: String, userId: String, filter: FilterObject, offset: Int, limit: Int): Result<List<Member>> =
        member(cid, userId) { state ->
            Result(state.memberIds.map { Member(user(it)) }
                .filter { member -> filter.matches { field -> memberField(member, field) } }
                .drop(offset)
                .take(limit))
        }

    @Synchronized
    fun watch(cid: String, userId: String): Result<Channel> = member(cid, userId) { state ->
        state.watchers += userId
        emit(UserStartWatchingEvent(cid, user(userId)))
        Result(snapshot(state, userId, Int.MAX_VALUE))
    }

    /** Stores the message as sent now by the user; sending also ends their typing and reads the channel up to it. */
    @Synchronized
    fun sendMessage(userId: String, message: Message): Result<Message> = member(message.cid, userId) { state ->
        val sent = message.copy(
            id = message.id.ifBlank { UUID.randomUUID().toString() },
            createdAt = Date(),
            user = User(userId),
            attachments = message.attachments.map { it.copy() }.toMutableList()
        )
        state.messages += sent
        state.typing -= userId
        state.lastRead[userId] = sent.createdAt!!
        val copy = copyOf(sent)
        emit(NewMessageEvent(state.cid, copy.user, copy))
        Result(copy)
    }

    @Synchronized
    fun keystroke(cid: String, userId: String): Result<ChatEvent> = member(cid, userId) { state ->
        state.typing += userId
        val event = TypingStartEvent(cid, user(userId))
        emit(event)
        Result<ChatEvent>(event)
    }

    @Synchronized
    fun stopTyping(cid: String, userId: String): Result<ChatEvent> = member(cid, userId) { state ->
        state.typing -= userId
        val event = TypingStopEvent(cid, user(userId))
        emit(event)
        Result<ChatEvent>(event)
    }

    @Synchronized
    fun markRead(cid: String, userId: String): Result<Unit> = member(cid, userId) { state ->
        state.lastRead[userId] = Date()
        emit(MessageReadEvent(cid, user(userId)))
        Result(Unit)
    }

    /** The channel's messages (not thread replies), oldest first. */
    @Synchronized
    fun messages(cid: String): List<Message> =
        channels[cid]?.messages?.filter { it.parentId == null }?.map { copyOf(it) } ?: emptyList()

    /** The replies to a message, oldest first. */
    @Synchronized
    fun replies(cid: String, parentId: String): List<Message> =
        channels[cid]?.messages?.filter { it.parentId == parentId }?.map { copyOf(it) } ?: emptyList()

    /** The users typing in the channel, other than the given user. */
    @Synchronized
    fun typing(cid: String, userId: String): List<User> =
        channels[cid]?.typing?.filter { it != userId }?.map { user(it) } ?: emptyList()

    @Synchronized
    fun reads(cid: String): List<ChannelUserRead> =
        channels[cid]?.lastRead?.map { (id, date) -> ChannelUserRead(user(id), Date(date.time)) } ?: emptyList()

    @Synchronized
    fun totalUnreadCount(userId: String): Int =
        channels.values.filter { userId in it.memberIds }.sumOf { unreadCount(it, userId) }

    private fun <T : Any> member(cid: String, userId: String, action: (ChannelState) -> Result<T>): Result<T> {
        val state = channels[cid] ?: return Result<T>(ChatError("channel $cid does not exist"))
        if (userId !in state.memberIds) return Result<T>(ChatError("user $userId is not a member of channel $cid"))
        return action(state)
    }

    private fun unreadCount(state: ChannelState, userId: String): Int {
        val lastRead = state.lastRead[userId]
        return state.messages.count { it.parentId == null && it.user.id != userId && (lastRead == null || it.createdAt!!.after(lastRead)) }
    }

    private fun copyOf(message: Message): Message =
        message.copy(user = user(message.user.id), attachments = message.attachments.map { it.copy() }.toMutableList())

    private fun snapshot(state: ChannelState, userId: String, messageLimit: Int): Channel {
        val messages = state.messages.filter { it.parentId == null }
        return Channel(
            cid = state.cid,
            id = state.cid.substringAfter(':'),
            type = state.cid.substringBefore(':'),
            messages = messages.takeLast(messageLimit).map { copyOf(it) },
            members = state.memberIds.map { Member(user(it)) },
            read = state.lastRead.map { (id, date) -> ChannelUserRead(user(id), Date(date.time)) },
            unreadCount = unreadCount(state, userId),
            lastMessageAt = messages.lastOrNull()?.createdAt?.let { Date(it.time) },
            extraData = state.extraData.toMutableMap()
        )
    }

    private fun channelField(state: ChannelState, field: String): Collection<Any?> = when (field) {
        "members" -> state.memberIds
        "cid" -> listOf(state.cid)
        "type" -> listOf(state.cid.substringBefore(':'))
        "id" -> listOf(state.cid.substringAfter(':'))
        else -> listOf(state.extraData[field])
    }

    private fun memberField(member: Member, field: String): Collection<Any?> = when (field) {
        "id", "user_id" -> listOf(member.user.id)
        else -> listOf(member.user.extraData[field])
    }
}
