/*
 * Signs users up or in through Supabase Auth, then lists and posts chat rows through its REST
 * endpoint. Each public call passes its work to call, so a failure at any step arrives in the
 * callback as a failed Result rather than being thrown. The Session that auth returns holds the
 * access token and user id that loadMessages and sendMessage then need. The request method reads
 * supabase.url and supabase.key on every call, so a property changed at runtime affects the next
 * request.
 */
package com.galnetra.messenger

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread

/**
 * Supabase Auth and REST over HTTP. The project's URL and anon key are the system properties
 * supabase.url and supabase.key. Each call runs on its own thread and calls back on the main thread.
 */
object SupabaseApi {
 private val hhmm = DateTimeFormatter.ofPattern("HH:mm")
 fun signUp(email: String, password: String, cb: (Result<Session>) -> Any?) = auth("signup", email, password, cb)
 fun signIn(email: String, password: String, cb: (Result<Session>) -> Any?) = auth("token?grant_type=password", email, password, cb)
 /**
  * A row is marked as the user's own when its user_id equals userId. created_at is converted to
  * the device's zone and shown as HH:mm, so a UTC time of 14:05 shows as 17:05 in a UTC+3 zone. A
  * missing field throws, and the Result fails.
  */
 fun loadMessages(accessToken: String, userId: String, cb: (Result<List<Message>>) -> Unit) = call(cb) { val rows = JSONArray(request("GET", "rest/v1/messages?select=*&order=created_at.asc", accessToken, null)); List(rows.length()) { rows.getJSONObject(it).run { Message(getLong("id"), getString("text"), getString("user_id") == userId, OffsetDateTime.parse(getString("created_at")).atZoneSameInstant(ZoneId.systemDefault()).format(hhmm)) } } }
 /**
  * The response body is discarded, so only a status outside 2xx makes this fail.
  */
 fun sendMessage(accessToken: String, userId: String, text: String, cb: (Result<Unit>) -> Unit) = call(cb) { request("POST", "rest/v1/messages", accessToken, JSONObject().put("user_id", userId).put("text", text)); Unit }
 private fun auth(path: String, email: String, password: String, cb: (Result<Session>) -> Any?) = call(cb) { val o = JSONObject(request("POST", "auth/v1/$path", null, JSONObject().put("email", email).put("password", password))); Session(o.getString("access_token"), o.getJSONObject("user").getString("id")) }
 /**
  * runCatching turns any exception from work into a failed Result, so cb runs once on the main
  * thread either way. Its return value is ignored.
  */
 private fun <T> call(cb: (Result<T>) -> Any?, work: () -> T) { thread { val r = runCatching(work); Handler(Looper.getMainLooper()).post { cb(r) } } }
 // An answer that is not 2xx fails with the server's own message.
 private fun request(method: String, path: String, token: String?, body: JSONObject?): String {
  val c = URL("${System.getProperty("supabase.url", "http://localhost:54321")}/$path").openConnection() as HttpURLConnection
  c.requestMethod = method; c.setRequestProperty("apikey", System.getProperty("supabase.key", "")); if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
  if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", "application/json"); c.outputStream.use { it.write(body.toString().toByteArray()) } }
  val ok = c.responseCode in 200..299; val text = (if (ok) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
  // Auth errors carry msg or error_description and REST errors carry message. The first one that
  // is not empty becomes the exception text, and an error body that is not JSON throws from the
  // JSONObject constructor instead.
  if (!ok) throw Exception(JSONObject(text).run { optString("msg").ifEmpty { optString("error_description") }.ifEmpty { optString("message") } })
  return text
 }
}
