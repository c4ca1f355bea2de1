/*
 * Runs a single-activity Compose messenger. MessengerApp holds the login Session and shows the
 * email form until a sign-in or sign-up callback delivers a session, then shows the home screen.
 * The home screen lists a fixed set of chats and passes the session to the chat screen when a row
 * is tapped. The chat screen polls SupabaseApi for messages every 2.5 seconds using the session's
 * access token and user id, replaces its whole list on each success, and sends drafts through the
 * same API. Navigation is only recomposition driven by the remembered session and selected values.
 */
package com.galnetra.messenger

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Hands the whole UI to MessengerApp; no screen state is read from savedInstanceState.
 */
class MainActivity : ComponentActivity() { override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContent { MessengerApp() } } }

/**
 * Returned by SupabaseApi sign-in or sign-up; both fields are passed unchanged to every later
 * message load and send call.
 */
data class Session(val accessToken: String, val userId: String)
/**
 * Display model for one chat-list row; color fills the avatar circle both in ChatRow and in the
 * chat screen header.
 */
data class Chat(val name: String, val preview: String, val time: String, val unread: Int, val color: Color, val group: Boolean)
/**
 * mine decides the side and colours in MessageItem; time is displayed exactly as given, with no
 * formatting here.
 */
data class Message(val id: Long, val text: String, val mine: Boolean, val time: String)

val Blue = Color(0xFF1687F8)
private val Background = Color(0xFFF6F8FC)
val Dark = Color(0xFF172033)

/**
 * A null session shows LoginScreen, whose callback stores the session and so recomposes into
 * HomeScreen; nothing here sets session back to null, so the home screen has no path back to
 * login.
 */
@Composable fun MessengerApp() { var session by remember { mutableStateOf<Session?>(null) }; if (session == null) LoginScreen { session = it } else HomeScreen(session!!) }

@Composable private fun LoginScreen(onAuthenticated: (Session) -> Unit) {
 // busy disables the submit button while a request is outstanding; status carries both the
 // progress text and error text.
 var email by remember { mutableStateOf("") }; var password by remember { mutableStateOf("") }; var createAccount by remember { mutableStateOf(false) }; var status by remember { mutableStateOf("") }; var busy by remember { mutableStateOf(false) }
 // Validates locally first: a blank email or a password shorter than 6 characters (for example 5)
 // sets an error and makes no call. Otherwise the email is trimmed but the password is sent as
 // typed, and createAccount picks signUp or signIn. The shared callback clears busy, then either
 // hands the Session to onAuthenticated or shows the exception message.
 fun submit() { if (email.isBlank() || password.length < 6) { status = "Ошибка: введите email и пароль от 6 символов"; return }; busy = true; status = "Подключение..."; val onResult = { r: Result<Session> -> busy = false; r.onSuccess(onAuthenticated); r.onFailure { status = "Ошибка: ${it.message}" } }; if (createAccount) SupabaseApi.signUp(email.trim(), password, onResult) else SupabaseApi.signIn(email.trim(), password, onResult) }
 Surface(Modifier.fillMaxSize(), color = Background) { Column(Modifier.fillMaxSize().padding(horizontal = 28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
 Box(Modifier.size(74.dp).clip(CircleShape).background(Blue), contentAlignment = Alignment.Center) { Icon(Icons.Default.Email, null, Modifier.size(38.dp), tint = Color.White) }
 Spacer(Modifier.height(18.dp)); Text("wiwi", color = Dark, fontSize = 28.sp, fontWeight = FontWeight.Bold); Text(if (createAccount) "Создайте аккаунт по email" else "Войдите в Wiwi", color = Color.Gray, modifier = Modifier.padding(top = 6.dp)); Spacer(Modifier.height(30.dp))
 OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Email") }); Spacer(Modifier.height(12.dp)); OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Пароль") }, visualTransformation = PasswordVisualTransformation()); Spacer(Modifier.height(12.dp))
 // Colour is picked by prefix: texts starting with the error prefix used in submit and its
 // callback are red, and anything else, such as the connecting text, is blue.
 if (status.isNotBlank()) Text(status, color = if (status.startsWith("Ошибка")) Color(0xFFD32F2F) else Blue, modifier = Modifier.padding(bottom = 8.dp), fontSize = 13.sp)
 // The label follows busy first, so during a request it shows the waiting text in either mode.
 Button(onClick = ::submit, enabled = !busy, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(Blue)) { Text(if (busy) "Подождите..." else if (createAccount) "Создать аккаунт" else "Войти", fontSize = 16.sp) }
 // Switching mode clears status so a message from the other mode does not linger; the typed email
 // and password are kept.
 TextButton(onClick = { createAccount = !createAccount; status = "" }) { Text(if (createAccount) "У меня уже есть аккаунт" else "Создать аккаунт") }
 } } }

@Composable private fun HomeScreen(session: Session) {
 // chats is a one-element list built once. selected drives navigation: while it is non-null,
 // ChatScreen replaces the list, and its back callback sets it to null again.
 var selected by remember { mutableStateOf<Chat?>(null) }; val chats = remember { listOf(Chat("Общий чат Wiwi", "Общение с друзьями", "сейчас", 0, Blue, true)) }
 if (selected != null) ChatScreen(session, selected!!) { selected = null } else Surface(Modifier.fillMaxSize(), color = Background) { Column { Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 22.dp, bottom = 14.dp, end = 12.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text("Сообщения", color = Dark, fontSize = 28.sp, fontWeight = FontWeight.Bold); Text("Wiwi online", color = Blue, fontSize = 13.sp) }; IconButton({}) { Icon(Icons.Default.CameraAlt, null, tint = Color.DarkGray) }; IconButton({}) { Icon(Icons.Default.Add, null, tint = Color.DarkGray) } }
 OutlinedTextField("", {}, Modifier.fillMaxWidth().padding(horizontal = 16.dp), singleLine = true, leadingIcon = { Icon(Icons.Default.Search, null, tint = Color.Gray) }, placeholder = { Text("Поиск знакомых") })
 // Tapping a row stores that Chat in selected, and the next recomposition swaps in ChatScreen.
 Spacer(Modifier.height(12.dp)); LazyColumn { items(chats) { chat -> ChatRow(chat) { selected = chat } } } } }
}

/**
 * The divider's 83dp start inset equals 16dp row padding + 54dp avatar + 13dp spacer, so the line
 * begins under the text column rather than under the avatar.
 */
@Composable fun ChatRow(chat: Chat, onClick: () -> Unit) { Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) { Box(Modifier.size(54.dp).clip(CircleShape).background(chat.color), contentAlignment = Alignment.Center) { Icon(Icons.Default.Group, null, tint = Color.White) }; Spacer(Modifier.width(13.dp)); Column(Modifier.weight(1f)) { Text(chat.name, color = Dark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold); Text(chat.preview, color = Color.Gray, maxLines = 1, fontSize = 14.sp, modifier = Modifier.padding(top = 3.dp)) }; Text(chat.time, color = Color.Gray, fontSize = 12.sp) }; Divider(Modifier.padding(start = 83.dp), color = Color(0xFFE8ECF2)) }

/**
 * Shows one chat's messages with a composer. The message list, draft and error live only while
 * this screen is in composition, so leaving and re-entering a chat starts from an empty list until
 * the first poll returns.
 */
@Composable private fun ChatScreen(session: Session, chat: Chat, onBack: () -> Unit) {
 // A snapshot state list is used so that clear/addAll from the poll and add from the launchers all
 // recompose the LazyColumn.
 val messages = remember { mutableStateListOf<Message>() }; var draft by remember { mutableStateOf("") }; var error by remember { mutableStateOf("") }
 // Each of the three launchers only appends a local placeholder Message with id -1 when a result
 // comes back; a cancelled pick yields null and adds nothing. These entries share the list that
 // each successful poll clears, so they disappear after the next load.
 val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap -> if (bitmap != null) messages.add(Message(-1, "Фото с камеры (подключение файла будет следующим шагом)", true, "сейчас")) }
 val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) messages.add(Message(-1, "Изображение выбрано (загрузка будет следующим шагом)", true, "сейчас")) }
 val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) messages.add(Message(-1, "Файл выбран (загрузка будет следующим шагом)", true, "сейчас")) }
 // Poll the server for messages every 2.5 seconds
 LaunchedEffect(session.accessToken) { while (true) { SupabaseApi.loadMessages(session.accessToken, session.userId) { result -> result.fold({ messages.clear(); messages.addAll(it) }, { error = it.message ?: "Ошибка загрузки" }) }; delay(2500) } }
 // Pressing back clears selected in HomeScreen. That removes ChatScreen from composition and
 // cancels the polling LaunchedEffect with it.
 Surface(Modifier.fillMaxSize(), color = Background) { Column { Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) { IconButton(onBack) { Icon(Icons.Default.ArrowBack, null) }; Box(Modifier.size(42.dp).clip(CircleShape).background(chat.color), contentAlignment = Alignment.Center) { Icon(Icons.Default.Group, null, tint = Color.White) }; Column(Modifier.padding(start = 10.dp).weight(1f)) { Text(chat.name, color = Dark, fontWeight = FontWeight.Bold); Text("онлайн-сообщения", color = Blue, fontSize = 12.sp) }; IconButton({}) { Icon(Icons.Default.MoreVert, null) } }
 // Shown only while error is non-blank. Both failed loads and failed sends write to it.
 if (error.isNotBlank()) Text("Ошибка: $error", color = Color(0xFFD32F2F), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
 // weight(1f) gives the list all the height between the header and the input row. Items have no
 // explicit key, so each poll's full replacement is laid out in the order the server returned it.
 LazyColumn(Modifier.weight(1f).padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(messages) { MessageItem(it) } }
 // Camera passes null input, as TakePicturePreview takes none. The gallery filters to image MIME
 // types, and the file picker accepts any type. Send ignores a blank draft; otherwise it trims the
 // text and clears the field before the call, so a failure is reported only through error. On
 // success nothing is added locally, and the message appears once a later poll returns it.
 Row(Modifier.fillMaxWidth().background(Color.White).padding(8.dp), verticalAlignment = Alignment.CenterVertically) { IconButton({ cameraLauncher.launch(null) }) { Icon(Icons.Default.PhotoCamera, null, tint = Blue) }; IconButton({ galleryLauncher.launch("image/*") }) { Icon(Icons.Default.Image, null, tint = Blue) }; IconButton({ fileLauncher.launch(arrayOf("*/*")) }) { Icon(Icons.Default.AttachFile, null, tint = Blue) }; OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("Сообщение") }, shape = RoundedCornerShape(24.dp)); IconButton({ if (draft.isNotBlank()) { val text = draft.trim(); draft = ""; SupabaseApi.sendMessage(session.accessToken, session.userId, text) { result -> result.onFailure { error = it.message ?: "Не удалось отправить" } } } }) { Icon(Icons.Default.Send, null, tint = Blue) } } } }
}

/** One bubble: the user's own messages on the right in blue, the others' on the left in white. */
@Composable fun MessageItem(message: Message) { Box(Modifier.fillMaxWidth(), contentAlignment = if (message.mine) Alignment.CenterEnd else Alignment.CenterStart) { Column(Modifier.clip(RoundedCornerShape(18.dp)).background(if (message.mine) Blue else Color.White).padding(horizontal = 14.dp, vertical = 8.dp)) { Text(message.text, color = if (message.mine) Color.White else Dark, fontSize = 15.sp); Text(message.time, color = if (message.mine) Color.White else Color.Gray, fontSize = 11.sp, modifier = Modifier.align(Alignment.End)) } } }
