// Stand-in for TDLib's TdApi: only the objects and functions that the app sends or reads, as plain
// fields. Client.kt answers them; real TDLib and Telegram can't be had here.
package org.drinkless.tdlib

object TdApi {
    abstract class Object
    abstract class Function : Object()
    class Ok : Object()
    class Error(val code: Int, val message: String) : Object()

    abstract class AuthorizationState : Object()
    class AuthorizationStateWaitTdlibParameters : AuthorizationState()
    class AuthorizationStateWaitPhoneNumber : AuthorizationState()
    class AuthorizationStateWaitCode : AuthorizationState()
    class AuthorizationStateReady : AuthorizationState()
    class UpdateAuthorizationState(val authorizationState: AuthorizationState) : Object()
    class GetAuthorizationState : Function()
    /**
     * TDLib's SetTdlibParameters also carries the language, device, version and other session
     * settings; this stub keeps only the directories, the api id and the hash.
     */
    class SetTdlibParameters(val databaseDirectory: String, val filesDirectory: String, val apiId: Int, val apiHash: String) : Function()
    class SetAuthenticationPhoneNumber(val phoneNumber: String) : Function()
    class CheckAuthenticationCode(val code: String) : Function()

    class Chat(val id: Long) : Object()
    class SearchPublicChat(val username: String) : Function()
    abstract class InputMessageContent : Object()
    class InputMessageText(val text: FormattedText) : InputMessageContent()
    class SendMessage(val chatId: Long, val inputMessageContent: InputMessageContent) : Function()
    abstract class MessageContent : Object()
    class MessageText(val text: FormattedText) : MessageContent()
    class MessageDocument(val document: Document) : MessageContent()
    class Message(val chatId: Long, val content: MessageContent) : Object()
    class UpdateNewMessage(val message: Message) : Object()
    class FormattedText(val text: String?, val entities: Array<TextEntity>?) : Object()
    class TextEntity(val offset: Int, val length: Int, val type: TextEntityType) : Object()
    abstract class TextEntityType : Object()
    class TextEntityTypeTextUrl(val url: String) : TextEntityType()
    class Document(val fileName: String, val mimeType: String, val document: File) : Object()

    class LocalFile(val path: String, val downloadedPrefixSize: Long, val downloadedSize: Long, val isDownloadingActive: Boolean, val isDownloadingCompleted: Boolean) : Object()
    class File(val id: Int, val size: Long, val local: LocalFile) : Object()
    class UpdateFile(val file: File) : Object()
    class DownloadFile(val fileId: Int, val priority: Int, val offset: Long, val limit: Long, val synchronous: Boolean) : Function()
    class CancelDownloadFile(val fileId: Int, val onlyIfPending: Boolean) : Function()
}
