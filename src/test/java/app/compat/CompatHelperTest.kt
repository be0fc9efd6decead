/*
 * Pins down CompatHelper's behaviour under Robolectric through each interface it serves: auth task
 * continuation, codec listing, clock, empty capture result, view model creation, method call
 * replies, subtitles, a shared thread pool, install logging, session callbacks, module selection
 * and emoji-aware deletion. Most tests build a helper with no arguments; others pass a Context, 9
 * or a plugin binding.
 */
package app.compat

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.text.Selection
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Log
import androidx.lifecycle.SavedStateHandlesVM
import auth.AuthException
import bridge.ResultRelay
import capture.CaptureTags
import capture.ExposureState
import capture.FocusState
import capture.WhiteBalanceState
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import common.EmojiSpanMarker
import common.MethodInvocation
import config.Settings
import exif.ExifBuilder
import extras.ExtrasBundle
import fragment.FragmentStateViewModel
import input.EditBatcher
import media.TrackFormat
import modules.VersionSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList
import plugins.PluginBinding
import session.SessionError
import session.SessionEvent
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CompatHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Suppress("UNCHECKED_CAST")
    @Test
    fun continuationTurnsOnlySignOutSuccessIntoNullResult() {
        val helper = CompatHelper()
        val signOut = Tasks.forException<Any?>(AuthException("ERROR_INTERNAL_SUCCESS_SIGN_OUT", "signed out"))
        // then turns only the ERROR_INTERNAL_SUCCESS_SIGN_OUT failure into a new successful Task
        // with a null result.
        val result = helper.then(signOut) as Task<Any?>
        assertTrue(result.isSuccessful)
        assertNull(result.result)
        val otherError = Tasks.forException<Any?>(AuthException("ERROR_USER_DISABLED", "disabled"))
        // Any other failure, and any success, comes back as the very same Task object.
        assertSame(otherError, helper.then(otherError))
        val success = Tasks.forResult<Any?>("ok")
        assertSame(success, helper.then(success))
    }

    @Test
    fun codecListReadsMediaCodecList() {
        // One AVC decoder with a 16x16 format, flexible YUV colour and no profile levels.
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 16, 16))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .setProfileLevels(arrayOf())
            .build()
        // Adding it to the shadow list is what makes the helper report a count of 1.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setCapabilities(capabilities).build()
        )
        val helper = CompatHelper(context)
        assertEquals(1, helper.getCodecCount())
        assertEquals("test.avc.decoder", helper.getCodecInfoAt(0).name)
        // Expected: secure-playback counts as supported for video/avc only, and tunneled-playback
        // is not supported for these capabilities.
        assertTrue(helper.isFeatureSupported("secure-playback", "video/avc", capabilities))
        assertFalse(helper.isFeatureSupported("secure-playback", "video/hevc", capabilities))
        assertFalse(helper.isFeatureSupported("tunneled-playback", "video/avc", capabilities))
        assertFalse(helper.isFeatureRequired("test.avc.decoder", capabilities))
        assertFalse(helper.secureDecodersExplicit())
    }

    @Test
    fun clockIsSystemTime() {
        // Brackets the helper's reading between two system clock reads, so it must fall within
        // that window.
        val before = System.currentTimeMillis()
        val now = CompatHelper().currentTimeMillis()
        assertTrue(now >= before && now <= System.currentTimeMillis())
    }

    @Test
    fun emptyCaptureResultWritesItsTimestampToExif() {
        val helper = CompatHelper()
        // Every getter returns an empty default: the shared empty tags by identity, timestamp -1,
        // UNKNOWN states and no CaptureResult.
        assertSame(CaptureTags.EMPTY, helper.getTags())
        assertEquals(-1L, helper.getTimestamp())
        assertEquals(FocusState.UNKNOWN, helper.getAfState())
        assertEquals(ExposureState.UNKNOWN, helper.getAeState())
        assertEquals(WhiteBalanceState.UNKNOWN, helper.getAwbState())
        assertNull(helper.getCaptureResult())
        val builder = ExifBuilder()
        // Preset to 42 so the final check proves populateExifData wrote the helper's -1 over it.
        builder.timestamp = 42L
        helper.populateExifData(builder)
        assertEquals(-1L, builder.timestamp)
    }

    @Test
    fun viewModelFactoryBuildsSavedStateModelOnlyForKind9() {
        // Built with 9, the helper makes a FragmentStateViewModel with stateAutomaticallySaved
        // true from all three create overloads.
        val fragmentFactory = CompatHelper(9)
        for (model in listOf(
            fragmentFactory.create(Any::class.java),
            fragmentFactory.create(Any::class.java, ExtrasBundle()),
            fragmentFactory.create(Any::class, ExtrasBundle())
        )) {
            assertTrue((model as FragmentStateViewModel).stateAutomaticallySaved)
        }
        val plain = CompatHelper(context)
        // Built from a Context, the single-argument create throws, while both extras overloads
        // return a SavedStateHandlesVM.
        val e = assertThrows(UnsupportedOperationException::class.java) { plain.create(Any::class.java) }
        assertTrue(e.message!!.startsWith("`Factory.create(String, CreationExtras)` is not implemented."))
        assertTrue(plain.create(Any::class.java, ExtrasBundle()) is SavedStateHandlesVM)
        assertTrue(plain.create(Any::class, ExtrasBundle()) is SavedStateHandlesVM)
    }

    @Test
    fun methodCallIsAnsweredWithNullSuccess() {
        val relay = ResultRelay()
        CompatHelper(PluginBinding()).onMethodCall(MethodInvocation("any", null), relay)
        assertTrue(relay.replied)
        // notImplemented would leave implemented false, so these checks show the reply was
        // success(null).
        assertTrue(relay.implemented)
        assertNull(relay.reply)
    }

    @Test
    fun subtitleFactorySupportsNoFormat() {
        val helper = CompatHelper()
        // No format is supported, createParser throws IllegalStateException, and the cue
        // replacement behaviour reported is 1.
        assertFalse(helper.supportsFormat(TrackFormat()))
        assertThrows(IllegalStateException::class.java) { helper.createParser(TrackFormat()) }
        assertEquals(1, helper.getCueReplacementBehavior(TrackFormat()))
    }

    @Test
    fun sharedExecutorNamesItsThreadsAndFinishesQueuedTasksAfterClose() {
        val helper = CompatHelper()
        val executor = helper.create() as ExecutorService
        val release = CountDownLatch(1)
        // Both tasks block on the latch, so they can only report two different names if the pool
        // runs them on two threads at once.
        val names = List(2) {
            executor.submit<String> {
                release.await()
                Thread.currentThread().name
            }
        }
        // Closing shuts the executor down yet lets submitted tasks finish once released, as the
        // awaitTermination check shows.
        helper.close(executor)
        assertTrue(executor.isShutdown)
        release.countDown()
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        // Numbering starts at 0, so the two threads are exactly grpc-okhttp-0 and grpc-okhttp-1.
        assertEquals(setOf("grpc-okhttp-0", "grpc-okhttp-1"), names.map { it.get() }.toSet())
    }

    @Test
    fun profileInstallResultsAreLogged() {
        val helper = CompatHelper()
        val failure = IOException("disk")
        // Codes 1 and 11 log their names at debug, 7 logs at error with the exception attached,
        // and unknown 99 logs an empty debug message.
        helper.onResultReceived(1, null)
        helper.onResultReceived(11, null)
        helper.onResultReceived(7, failure)
        helper.onResultReceived(99, null)
        helper.onDiagnosticReceived()
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        assertEquals(
            listOf(
                Log.DEBUG to "RESULT_INSTALL_SUCCESS",
                Log.DEBUG to "RESULT_DELETE_SKIP_FILE_SUCCESS",
                Log.ERROR to "RESULT_IO_EXCEPTION",
                Log.DEBUG to "",
                Log.DEBUG to "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
            ),
            logs.map { it.type to it.msg }
        )
        assertSame(failure, logs[2].throwable)
    }

    @Test
    fun sessionListenerAndTaskCallbackAcceptEverything() {
        val helper = CompatHelper()
        helper.onEvent(SessionEvent())
        helper.onError(SessionError())
        helper.applySettings(Settings())
        helper.onIdle()
        assertEquals(1, helper.getPriority())
    }

    @Test
    fun moduleSelectionPrefersRemoteVersion() {
        // Runs selectModule against a stub source and returns the selection with whether the local
        // version was read.
        fun select(remote: Int, local: Int): Pair<Int, Boolean> {
            var localAsked = false
            val result = CompatHelper().selectModule(context, "module", object : VersionSource {
                override fun getRemoteVersion(context: Context, moduleId: String, flag: Boolean) = remote

                override fun getLocalVersion(context: Context, moduleId: String): Int {
                    localAsked = true
                    return local
                }
            })
            return result.selection to localAsked
        }
        // Remote 3 gives selection 1 without reading local; with remote 0, local 2 gives -1 and
        // local 0 gives 0, both after reading local.
        assertEquals(1 to false, select(3, 2))
        assertEquals(-1 to true, select(0, 2))
        assertEquals(0 to true, select(0, 0))
    }

    private class Batch : EditBatcher {
        val calls = ArrayList<String>()

        override fun beginBatchEdit() {
            calls.add("begin")
        }

        override fun endBatchEdit() {
            calls.add("end")
        }
    }

    /**
     * Editable text with one exclusive span from spanStart up to spanEnd, and the cursor collapsed
     * at the given index.
     */
    private fun text(value: String, cursor: Int, spanStart: Int, spanEnd: Int) = SpannableStringBuilder(value).apply {
        setSpan(EmojiSpanMarker(), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        Selection.setSelection(this, cursor)
    }

    @Test
    fun deleteRemovesWholeTouchedEmojiSpanInOneBatch() {
        val batch = Batch()
        // The pair sits at indices 2 and 3, exactly the span, with the cursor right after it at 4.
        val text = text("ab\uD83D\uDE00cd", 4, 2, 4)
        // One char before the cursor touches the span, so the whole span is removed, leaving abcd,
        // inside a single begin and end.
        assertTrue(CompatHelper.handleDeleteSurroundingText(batch, text, 1, 0, false))
        assertEquals("abcd", text.toString())
        assertEquals(listOf("begin", "end"), batch.calls)

        val untouched = text("ab\uD83D\uDE00cd", 6, 2, 4)
        // With the cursor at 6, one char back reaches only d, outside the span, so the helper
        // declines and removes nothing.
        assertFalse(CompatHelper.handleDeleteSurroundingText(batch, untouched, 1, 0, false))
        assertEquals(6, untouched.length)
        // Null text, a negative length and a non-empty selection from 1 to 3 are also declined,
        // and none opens another batch.
        assertFalse(CompatHelper.handleDeleteSurroundingText(batch, null, 1, 0, false))
        assertFalse(CompatHelper.handleDeleteSurroundingText(batch, text("abcd", 2, 1, 2), -1, 0, false))
        val selected = text("abcd", 2, 1, 2)
        Selection.setSelection(selected, 1, 3)
        assertFalse(CompatHelper.handleDeleteSurroundingText(batch, selected, 1, 0, false))
        assertEquals(listOf("begin", "end"), batch.calls)
    }

    @Test
    fun inclusiveDeleteCountsSurrogatePairsAndStopsOnBrokenOnes() {
        // Two characters back from the end are the emoji pair and "b", whose span is touched.
        val paired = text("ab\uD83D\uDE00", 4, 1, 2)
        // Counted in chars, two back from 4 covers only the pair at 2 and 3, which ends where b's
        // span begins, so nothing is touched.
        assertFalse(CompatHelper.handleDeleteSurroundingText(Batch(), paired, 2, 0, false))
        // Counted by code points the range reaches index 1, so b and the pair go together, leaving
        // a.
        assertTrue(CompatHelper.handleDeleteSurroundingText(Batch(), paired, 2, 0, true))
        assertEquals("a", paired.toString())

        val unpaired = text("ab\uD83D", 3, 1, 2)
        // A lone high surrogate before the cursor is not a whole code point, so the inclusive
        // delete declines and the text stays as it was.
        assertFalse(CompatHelper.handleDeleteSurroundingText(Batch(), unpaired, 2, 0, true))
        assertEquals("ab\uD83D", unpaired.toString())
        val unpairedAfter = text("a\uDE00b", 1, 2, 3)
        // Likewise a lone low surrogate just after the cursor stops a forward inclusive delete of
        // two.
        assertFalse(CompatHelper.handleDeleteSurroundingText(Batch(), unpairedAfter, 0, 2, true))
        assertEquals(3, unpairedAfter.length)
    }
}
