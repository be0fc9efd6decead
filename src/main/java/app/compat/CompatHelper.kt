/*
 * Implements many unrelated callback and factory interfaces on one class whose integer kind, fixed
 * by the chosen constructor, steers only the view-model create paths. Many overrides return fixed
 * answers: UNKNOWN camera states, empty tags, a null capture result, false feature checks and
 * no-op listeners. A few overrides delegate to the platform, such as codec listing through
 * MediaCodecList, wall-clock time and logging of profile install results. The task continuation
 * turns one specific sign-out auth failure into a successful null result. The companion function
 * deletes text around a collapsed cursor, widens the range to whole emoji spans and runs the
 * delete inside a batch edit.
 */
package app.compat

import android.content.Context
import android.hardware.camera2.CaptureResult
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.text.Editable
import android.text.Selection
import android.util.Log

import androidx.lifecycle.SavedStateHandlesVM
import androidx.lifecycle.ViewModel

import auth.AuthException

import bridge.CaptureResultDefaults
import bridge.ResultRelay

import capture.CaptureResultSource
import capture.CaptureTags
import capture.ExposureState
import capture.FocusState
import capture.WhiteBalanceState

import clock.TimeSource

import codecs.CodecListSource

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import common.EmojiSpanMarker
import common.MethodInvocation

import config.Settings

import exif.ExifBuilder

import extras.ExtrasBundle

import fragment.FragmentStateViewModel

import handlers.CallHandler

import input.EditBatcher

import media.TrackFormat

import modules.SelectionResult
import modules.VersionPolicy
import modules.VersionSource

import plugins.PluginBinding

import profile.InstallListener

import registry.Defaults
import registry.Entry
import registry.Options

import rpc.SharedResource
import rpc.ThreadFactories

import session.SessionError
import session.SessionEvent
import session.SessionListener

import subtitles.CueParser
import subtitles.ParserFactory

import tasks.TaskCallback

import viewmodels.FactoryDefaults
import viewmodels.ViewModelFactory

import java.io.Serializable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.reflect.KClass

/**
 * Kind changes behaviour only in the two create overloads that take a Class; every other override
 * behaves the same for all kinds.
 */
class CompatHelper(@JvmField val kind: Int) : Continuation<Any?, Any?>, CodecListSource, TimeSource,
    CaptureResultSource, ViewModelFactory, CallHandler, ParserFactory, SharedResource, InstallListener, SessionListener,
    VersionPolicy, TaskCallback {

    /**
     * Each secondary constructor fixes kind: 20 from a context, 15 from a plugin binding and 16
     * with no arguments. None of these is 9, so only the primary constructor can reach
     * FragmentStateViewModel.
     */
    constructor(context: Context) : this(20) {
        context.applicationContext
    }

    constructor(binding: PluginBinding) : this(15)

    constructor() : this(16) {
        val entry: Entry = Defaults.ENTRY
        val options: Options = Options.DEFAULT
    }

    /**
     * The instance must be the ExecutorService returned by create(), or the cast throws
     * ClassCastException. shutdown lets submitted tasks finish but refuses new ones.
     */
    override fun close(instance: Any?) {
        (instance as ExecutorService).shutdown()
    }

    override fun onEvent(event: SessionEvent) {
    }

    override fun applySettings(settings: Settings) {
    }

    override fun onError(error: SessionError) {
    }

    override fun getTags(): CaptureTags {
        return CaptureTags.EMPTY
    }

    override fun getPriority(): Int {
        return 1
    }

    /**
     * Kind 9 returns a FragmentStateViewModel built with true and ignores modelClass. Every other
     * kind throws, so those kinds can only create through the overloads that take extras.
     */
    override fun create(modelClass: Class<*>): ViewModel {
        return when (kind) {
            9 -> {
                FragmentStateViewModel(true)
            }

            else -> {
                throw UnsupportedOperationException(
                    "`Factory.create(String, CreationExtras)` is not implemented. You may need to override the method and provide a custom implementation. Note that using `Factory.create(String)` is not supported and considered an error."
                )
            }
        }
    }

    /**
     * The defaults receive this object, whose AE, AF and AWB getters all report UNKNOWN, whose
     * timestamp is -1 and whose capture result is null.
     */
    override fun populateExifData(builder: ExifBuilder) {
        CaptureResultDefaults.populateExifData(this, builder)
    }

    override fun getTimestamp(): Long {
        return -1L
    }

    override fun supportsFormat(format: TrackFormat): Boolean {
        return false
    }

    /**
     * index must lie in 0 until getCodecCount(), or the platform list throws.
     */
    override fun getCodecInfoAt(index: Int): MediaCodecInfo {
        return MediaCodecList.getCodecInfoAt(index)
    }

    /**
     * Codes 6 to 8 log at error level with data as the throwable, which must then be a
     * Throwable or null. Other codes log at debug, and unknown codes log an empty message.
     */
    override fun onResultReceived(code: Int, data: Serializable?) {
        // Worked case: code 7 maps to RESULT_IO_EXCEPTION and is logged at error level with the
        // passed throwable. Code 9 or 0 maps to an empty message logged at debug level.
        val resultCode =
            when (code) {
                10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                1 -> "RESULT_INSTALL_SUCCESS"
                2 -> "RESULT_ALREADY_INSTALLED"
                3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                4 -> "RESULT_NOT_WRITABLE"
                5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                7 -> "RESULT_IO_EXCEPTION"
                8 -> "RESULT_PARSE_EXCEPTION"
                else -> ""
            }
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", resultCode, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", resultCode)
        }
    }

    /**
     * Kind 9 goes through create(modelClass); all other kinds return a new SavedStateHandlesVM
     * whatever class is asked for.
     */
    override fun create(modelClass: Class<*>, extras: ExtrasBundle): ViewModel {
        return when (kind) {
            9 -> create(modelClass)
            else -> SavedStateHandlesVM()
        }
    }

    /**
     * The remote version is asked first and always stored. The local version is queried only when
     * the remote one is 0. Example: remote 0 and local 3 give selection -1 with localVersion 3.
     * Remote 5 gives selection 1 and leaves localVersion at the SelectionResult default. When both
     * are 0, selection keeps its default.
     */
    override fun selectModule(context: Context, moduleId: String, versions: VersionSource): SelectionResult {
        val result = SelectionResult()
        if (versions.getRemoteVersion(context, moduleId, true).also { result.remoteVersion = it } != 0) {
            result.selection = 1
        } else if (versions.getLocalVersion(context, moduleId).also { result.localVersion = it } != 0) {
            result.selection = -1
        }
        return result
    }

    override fun getAfState(): FocusState {
        return FocusState.UNKNOWN
    }

    /**
     * Each call builds a new cached thread pool, so every returned pool has to go back through
     * close() to stop its threads.
     */
    override fun create(): Any {
        return Executors.newCachedThreadPool(ThreadFactories.named("grpc-okhttp-%d"))
    }

    /**
     * Every method call gets a null success, whichever method was invoked.
     */
    override fun onMethodCall(call: MethodInvocation, result: ResultRelay) {
        result.success(null)
    }

    /**
     * This method always throws. Because supportsFormat is false for every format, callers that
     * check first do not reach it.
     */
    override fun createParser(format: TrackFormat): CueParser {
        throw IllegalStateException("This SubtitleParser.Factory doesn't support any formats.")
    }

    override fun isFeatureRequired(codecName: String, capabilities: MediaCodecInfo.CodecCapabilities): Boolean {
        return false
    }

    override fun getAeState(): ExposureState {
        return ExposureState.UNKNOWN
    }

    override fun getCodecCount(): Int {
        return MediaCodecList.getCodecCount()
    }

    override fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    override fun onDiagnosticReceived() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * The KClass overload goes through the shared factory defaults with this object instead of the
     * kind switch used by the Class overloads.
     */
    override fun create(modelClass: KClass<*>, extras: ExtrasBundle): ViewModel {
        return FactoryDefaults.create(this, modelClass, extras)
    }

    /**
     * Only a failed task whose exception is an AuthException with exactly this error code is
     * replaced by a completed null-result task. Successful tasks and all other failures are
     * returned unchanged.
     */
    override fun then(task: Task<Any?>): Any {
        val e = task.exception
        if (!task.isSuccessful && e is AuthException && e.errorCode == "ERROR_INTERNAL_SUCCESS_SIGN_OUT") {
            return Tasks.forResult(null)
        }
        return task
    }

    override fun getCueReplacementBehavior(format: TrackFormat): Int {
        return 1
    }

    override fun getCaptureResult(): CaptureResult? {
        return null
    }

    override fun getAwbState(): WhiteBalanceState {
        return WhiteBalanceState.UNKNOWN
    }

    override fun onIdle() {
    }

    /**
     * Returns true only for the secure-playback feature on video/avc, and capabilities are never
     * inspected. Example: secure-playback with video/hevc gives false.
     */
    override fun isFeatureSupported(
        feature: String,
        mimeType: String,
        capabilities: MediaCodecInfo.CodecCapabilities
    ): Boolean {
        return feature == "secure-playback" && mimeType == "video/avc"
    }

    override fun secureDecodersExplicit(): Boolean {
        return false
    }

    companion object {
        /**
         * Deletes beforeLength characters before and afterLength after a collapsed cursor, but
         * only when getSpans finds at least one EmojiSpanMarker in that range. It returns false
         * and leaves text unchanged in these cases: null text, a negative length, a missing or
         * non-collapsed selection, a broken surrogate pair in inclusive mode, or no emoji span.
         */
        @JvmStatic
        fun handleDeleteSurroundingText(
            batch: EditBatcher,
            text: Editable?,
            beforeLength: Int,
            afterLength: Int,
            inclusive: Boolean
        ): Boolean {
            if (text != null && beforeLength >= 0 && afterLength >= 0) {
                val selectionStart = Selection.getSelectionStart(text)
                val selectionEnd = Selection.getSelectionEnd(text)
                if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                    var start: Int
                    var end: Int
                    if (inclusive) {
                        // Walk back by code points; a surrogate pair counts as one character.
                        start = -1
                        var charactersRemaining = Math.max(beforeLength, 0)
                        val textLength = text.length
                        if (selectionStart >= 0 && textLength >= selectionStart && charactersRemaining >= 0) {
                            var offset = selectionStart
                            var pairPending = false
                            // pairPending means a low surrogate was just passed and its high half
                            // is still needed, and the pair counts only once both halves are seen.
                            // Example: "a" plus a pair, cursor 3, beforeLength 1. The low half at
                            // offset 2 sets pending, the high half at offset 1 brings the count to
                            // 0, and start becomes 1.
                            loop@ while (true) {
                                if (charactersRemaining == 0) {
                                    start = offset
                                    break@loop
                                }
                                offset--
                                if (offset < 0) {
                                    if (!pairPending) {
                                        start = 0
                                    }
                                    break@loop
                                }
                                val character = text[offset]
                                if (pairPending) {
                                    // A low surrogate without its high half leaves start at -1,
                                    // which later makes the method return false.
                                    if (!Character.isHighSurrogate(character)) {
                                        break@loop
                                    }
                                    charactersRemaining--
                                    pairPending = false
                                    continue@loop
                                }
                                if (!Character.isSurrogate(character)) {
                                    charactersRemaining--
                                    continue@loop
                                }
                                // A high surrogate met before any low half cannot complete a pair
                                // in this backward walk, so start stays -1.
                                if (Character.isHighSurrogate(character)) {
                                    break@loop
                                }
                                pairPending = true
                            }
                        }

                        // Walk forward the same way from the selection end.
                        end = -1
                        var afterRemaining = Math.max(afterLength, 0)
                        val endLimit = text.length
                        if (selectionEnd >= 0 && endLimit >= selectionEnd && afterRemaining >= 0) {
                            var offset = selectionEnd
                            var pairPending = false
                            loop@ while (true) {
                                if (afterRemaining == 0) {
                                    end = offset
                                    break@loop
                                }
                                // Walking past the end clamps to the text length unless a high
                                // surrogate is still waiting for its low half.
                                if (offset >= endLimit) {
                                    if (!pairPending) {
                                        end = endLimit
                                    }
                                    break@loop
                                }
                                val character = text[offset]
                                if (pairPending) {
                                    // A high surrogate not followed by a low one leaves end at -1.
                                    if (!Character.isLowSurrogate(character)) {
                                        break@loop
                                    }
                                    afterRemaining--
                                    offset++
                                    pairPending = false
                                    continue@loop
                                }
                                if (!Character.isSurrogate(character)) {
                                    afterRemaining--
                                    offset++
                                    continue@loop
                                }
                                // A low surrogate with no high half before it stops the walk with
                                // end still -1.
                                if (Character.isLowSurrogate(character)) {
                                    break@loop
                                }
                                offset++
                                pairPending = true
                            }
                        }

                        // One malformed surrogate on either side cancels the whole deletion.
                        if (start == -1 || end == -1) {
                            return false
                        }
                    } else {
                        // Non-inclusive mode counts UTF-16 units and only clamps to the text
                        // bounds, so it can split a surrogate pair. Example: cursor 5 with
                        // beforeLength 10 gives start 0.
                        start = Math.max(selectionStart - beforeLength, 0)
                        end = Math.min(selectionEnd + afterLength, text.length)
                    }

                    val spans = text.getSpans(start, end, EmojiSpanMarker::class.java)

                    if (spans != null && spans.isNotEmpty()) {
                        for (span in spans) {
                            val before = text.getSpanStart(span)
                            val after = text.getSpanEnd(span)
                            // Widening to each span's bounds removes whole emoji. Example: a span
                            // 2..4 with range 3..6 gives 2..6.
                            start = Math.min(before, start)
                            end = Math.max(after, end)
                        }

                        // The clamps keep the delete inside 0..length after widening.
                        val delStart = Math.max(start, 0)
                        val delEnd = Math.min(end, text.length)
                        // The delete runs between beginBatchEdit and endBatchEdit so that it is
                        // applied as one batched edit.
                        batch.beginBatchEdit()
                        text.delete(delStart, delEnd)
                        batch.endBatchEdit()
                        return true
                    }
                }
            }

            // A false result means no text was changed.
            return false
        }
    }
}
