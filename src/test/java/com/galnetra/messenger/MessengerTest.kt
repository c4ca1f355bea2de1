/*
 * Drives MainActivity's Compose UI under Robolectric against a stub server, which runs as a
 * separate java process on a free port. SupabaseApi reads the supabase properties on every
 * request, so setting them after the activity starts still takes effect. Helpers fill the labelled
 * fields, sign up or log in, and send drafts. await polls for a text to appear or vanish. Tests
 * that turn mainClock.autoAdvance off move time themselves, and poll's 2600 ms is expected to
 * trigger the screen's next load of messages.
 */
package com.galnetra.messenger

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** Drives MainActivity against a fresh stubs/SupabaseStub.java process for each test. */
@RunWith(RobolectricTestRunner::class)
class MessengerTest {
 @get:Rule val rule = createAndroidComposeRule<MainActivity>()
 /**
  * Binding port 0 lets the system pick a free port. The socket is closed at once so that the stub
  * can bind that port.
  */
 private val port = ServerSocket(0).use { it.localPort }
 private lateinit var stub: Process

 /**
  * Reading one line blocks until the stub prints its startup message, so the server is listening
  * before the test acts.
  */
 @Before fun startStub() { stub = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SupabaseStub.java", "$port").start(); stub.inputStream.bufferedReader().readLine(); System.setProperty("supabase.url", "http://127.0.0.1:$port"); System.setProperty("supabase.key", "anon") }
 @After fun stopStub() { stub.destroy(); stub.waitFor() }

 // Each check advances a frame, so that it also sees changes while mainClock.autoAdvance is off.
 private fun await(text: String, shown: Boolean = true) = rule.waitUntil(10_000) { rule.mainClock.advanceTimeByFrame(); rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == shown }
 private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextClearance().also { rule.onNodeWithText(label).performTextInput(text) }
 private fun login(email: String, button: String = "Войти") { type("Email", email); type("Пароль", "secret1"); rule.onNodeWithText(button).performClick() }
 /**
  * Waiting for "Сообщения" confirms the chat list has opened before the shared chat is entered.
  */
 private fun signUp(email: String) { rule.onNodeWithText("Создать аккаунт").performClick(); login(email, "Создать аккаунт"); await("Сообщения"); rule.onNodeWithText("Общий чат Wiwi").performClick(); rule.waitForIdle() }
 /**
  * The draft field is the only node with a set-text action, and the send button is taken to be the
  * last clickable node.
  */
 private fun send(text: String) { rule.onNode(hasSetTextAction()).performTextInput(text); rule.onAllNodes(hasClickAction()).onLast().performClick() }
 private fun poll() = rule.mainClock.advanceTimeBy(2600)

 @Test fun startShowsLogin() { rule.onNodeWithText("Войдите в Wiwi").assertIsDisplayed(); rule.onNodeWithText("Email").assertIsDisplayed(); rule.onNodeWithText("Пароль").assertIsDisplayed() }

 @Test fun signUpThenSignIn() {
  signUp("ann@wiwi.test"); rule.onNodeWithText("онлайн-сообщения").assertIsDisplayed()
  rule.onAllNodes(hasClickAction())[0].performClick(); rule.onNodeWithText("Общий чат Wiwi").assertIsDisplayed()
  // The stub process survives recreate, so the account registered above still exists.
  rule.activityRule.scenario.recreate(); rule.onNodeWithText("Создать аккаунт").performClick(); rule.onNodeWithText("Создайте аккаунт по email").assertIsDisplayed()
  login("ann@wiwi.test", "Создать аккаунт"); await("Ошибка: User already registered")
  rule.onNodeWithText("У меня уже есть аккаунт").performClick(); rule.onNodeWithText("Ошибка", substring = true).assertDoesNotExist()
  rule.onNodeWithText("Войти").performClick(); await("Сообщения")
 }

 @Test fun loginErrors() {
  val invalid = "Ошибка: введите email и пароль от 6 символов"
  rule.onNodeWithText("Войти").performClick(); rule.onNodeWithText(invalid).assertIsDisplayed()
  type("Email", "ann@wiwi.test"); type("Пароль", "12345"); rule.onNodeWithText("Войти").performClick(); rule.onNodeWithText(invalid).assertIsDisplayed()
  login("ann@wiwi.test"); await("Ошибка: Invalid login credentials")
  // Nothing listens on the just-closed port, so the request fails with a connection error. Until
  // it does, the button reads "Подождите..." and is disabled.
  ServerSocket(0).use { System.setProperty("supabase.url", "http://127.0.0.1:${it.localPort}"); rule.onNodeWithText("Войти").performClick(); rule.onNodeWithText("Подождите...").assertIsNotEnabled() }
  await("Ошибка: "); rule.onNodeWithText("Войти").assertIsEnabled()
 }

 @Test fun eachUserSeesBothMessagesOwnOnTheRight() {
  fun sides(mine: String, other: String) { await(mine); await(other); val m = rule.onNodeWithText(mine).getBoundsInRoot(); val o = rule.onNodeWithText(other).getBoundsInRoot(); assertTrue("$m $o", m.left > o.left && m.right > o.right) }
  // The draft is trimmed before it is sent, and afterwards the field shows only its "Сообщение"
  // placeholder.
  signUp("ann@wiwi.test"); send("  от Анны  "); rule.onNode(hasSetTextAction()).assert(hasText("Сообщение")); await("от Анны"); rule.onNodeWithText("от Анны").assertExists()
  rule.activityRule.scenario.recreate(); signUp("bob@wiwi.test"); send("от Боба"); sides("от Боба", "от Анны")
  rule.activityRule.scenario.recreate(); login("ann@wiwi.test"); await("Сообщения"); rule.onNodeWithText("Общий чат Wiwi").performClick(); sides("от Анны", "от Боба")
 }

 /**
  * Each shown message carries one HH:mm time with a single colon. One matching node therefore
  * means that the blank draft posted nothing.
  */
 @Test fun blankDraftSendsNothing() { signUp("ann@wiwi.test"); send("   "); rule.onNode(hasSetTextAction()).performTextClearance(); send("ok"); await("ok"); rule.onAllNodesWithText(":", substring = true).assertCountEquals(1) }

 @Test fun failedSendAndLoadShowTheBanner() {
  // With the stub stopped, the send fails with a connection error. The restarted stub has empty
  // maps and no longer knows the old token, so the polled load gets 401 "Invalid token".
  signUp("ann@wiwi.test"); rule.mainClock.autoAdvance = false; stopStub(); send("x"); await("Ошибка: ")
  startStub(); poll(); await("Ошибка: Invalid token")
 }

 @Test fun attachmentsShowTheirNoteUntilTheNextLoad() {
  signUp("ann@wiwi.test"); rule.mainClock.autoAdvance = false
  val notes = listOf("Фото с камеры", "Изображение выбрано", "Файл выбран")
  // Clickable nodes 2 to 4 are taken as the camera, image and file buttons. Each result Intent is
  // delivered through Robolectric's shadow as if the started activity had returned it.
  listOf(Intent().putExtra("data", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), Intent().setData(Uri.parse("content://a/1")), Intent().setData(Uri.parse("content://a/2"))).forEachIndexed { i, data ->
   rule.onAllNodes(hasClickAction())[2 + i].performClick(); shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, data) }; await(notes[i]) }
  // After the load triggered by poll, none of the three notes may remain.
  poll(); notes.forEach { await(it, false) }
 }
}
