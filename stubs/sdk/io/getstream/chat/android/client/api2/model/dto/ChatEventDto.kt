// Stand-in for the Stream Chat Android SDK (client): the base of the events' network forms.
package io.getstream.chat.android.client.api2.model.dto

internal sealed class ChatEventDto
