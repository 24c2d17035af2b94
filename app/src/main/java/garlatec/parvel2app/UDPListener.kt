/*
 * Plays a live AAC audio stream that a device sends as UDP datagrams to port 50000, routing the
 * decoded PCM through an AudioTrack in in-call mode with the speaker on. startUDPListener starts a
 * worker thread that first waits for a small codec-config packet. It then builds an asynchronous
 * MediaCodec decoder and keeps receiving packets into pendingBuffer, where free decoder input
 * slots and waiting packets are matched by whichever side finds the other ready. Decoded output
 * goes straight into the track, which starts once more than 50 packets have been counted and
 * pauses when a 500 ms check sees no new packet. Self-restarting CountDownTimers send a periodic
 * AppSync ping and end the stream when nothing arrives within the receive timeout, and setting
 * continuePlaying interrupts the worker so that it shuts down.
 */
package garlatec.parvel2app

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.CountDownTimer
import android.os.Process
import android.util.Log
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import java.io.IOException
import java.net.BindException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.utils.NotificationUtil
import garlatec.parvel2app.utils.aws.AWSAppSyncUtil

/**
 * household is kept only for the ping timer's AppSync call; device and context feed the
 * notifications and callbacks.
 */
class UDPListener(private val device: Device, private val context: SleepSessionService, household: Household) {
    val tag = "UDPListner"
    val port = 50000
    private val sampleRate = 44100
    val BUF_SIZE = 1024
    /**
     * One receive buffer shared by every DatagramPacket, so a datagram longer than 1024 bytes is
     * cut to that size; the receive loop copies each packet out before the next receive overwrites
     * it.
     */
    val buffArray = ByteArray(BUF_SIZE)
    /**
     * Received packets waiting for a decoder input slot, as (bytes, length, timestamp in
     * microseconds); with capacity 500, offer drops a packet when the queue is full.
     */
    var pendingBuffer = LinkedBlockingQueue<Triple<ByteArray, Int, Long>>(500)
    /**
     * Decoder input slot indices that came free while no packet was waiting; the contains checks
     * keep an index from being stored twice.
     */
    var pendingInputIndex = LinkedBlockingQueue<Int>(500)
    val audioMgr = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Datagrams received since start or since the last refill pause; playback starts once this
     * passes 50.
     */
    var bufferCount = 0
    /**
     * True once playback has been triggered; cleanup stops and releases the track only when it is
     * set.
     */
    var bufferFilled = false
    /**
     * Set by each received packet and cleared by refillBufferTimeoutTimer every 500 ms, so a false
     * value at a check means no packet arrived in that interval.
     */
    var refilledPacket = true
    /**
     * Same set-and-clear pattern, checked by lostConnectionCountdownTimer at each receive timeout.
     */
    var packetsReceived = false
    var playing : Boolean = false
    var activityCallback : ActivityCallback? = null
    /**
     * Created once per listener: 44.1 kHz mono 16-bit PCM with a 1024-byte buffer in streaming
     * mode. Cleanup releases it, and calls on a released AudioTrack throw IllegalStateException,
     * which the cleanup code catches.
     */
    val track: AudioTrack = AudioTrack(AudioManager.STREAM_VOICE_CALL,
        sampleRate, AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT, BUF_SIZE,
        AudioTrack.MODE_STREAM)

    /**
     * Backing field of continuePlaying; assigning through the property also interrupts the worker.
     */
    private var continuePlay : Boolean = true
    /**
     * Current worker thread; null before the first start and after every assignment to
     * continuePlaying.
     */
    private var runningThread : Thread? = null

    /**
     * Sends a stream ping every AUDIO_PING_INTERVALL and re-arms itself. Once continuePlaying is
     * false or no AppSync client exists, it stops, and only startUDPListener starts it again.
     */
    private val audioStreamingPingCountdownTimer = object: CountDownTimer(Config.AUDIO_PING_INTERVALL, 1000) {
        override fun onFinish() {

            val createdAppsyncClient = AWSAppSyncUtil.Companion.createdAppsyncClient

            if(continuePlaying && createdAppsyncClient != null){
                AWSAppSyncUtil.Companion.sendAppsyncAudioStreamPing(context, createdAppsyncClient, household, device)
                start()
            }
        }
        override fun onTick(millisUntilFinished: Long) {
        }
    }

    /**
     * Watchdog: at each AUDIO_RECEIVE_TIMEOUT it checks packetsReceived, re-arming if a packet
     * came and otherwise ending the stream.
     */
    val lostConnectionCountdownTimer = object: CountDownTimer(Config.AUDIO_RECEIVE_TIMEOUT, 1000) {
        override fun onFinish() {
            if(!packetsReceived){

                // The guard makes the timeout notification and the stopped callback fire only
                // while the stream is still marked as running.
                if(continuePlaying){
                    playing = false
                    // The setter interrupts the worker, which closes the socket and restores audio
                    // routing.
                    continuePlaying = false
                    context.isStreamingSound = false
                    NotificationUtil.createAndShowAudioStreamTimeoutNotification(context)
                    NotificationUtil.growStatusChangedUpdateBackgroundNotification(device, context)
                    if (activityCallback != null) {
                        activityCallback!!.onSoundStreamingStopped(device)
                    }
                }
            }
            else{
                packetsReceived = false
                // Re-armed only when packets arrived, so a stream ended by the timeout leaves the
                // watchdog stopped until run starts it again.
                start()
            }

        }

        override fun onTick(millisUntilFinished: Long) {

        }
    }

    /**
     * Returns at once; streaming runs on a new worker thread and reports through activityCallback.
     */
    fun startUDPListener(activityCallback : ActivityCallback?) {
        this.activityCallback = activityCallback

        audioStreamingPingCountdownTimer.start()

        bufferCount = 0
        refilledPacket = true
        // Goes through the setter, so any earlier worker is interrupted and dropped here, before
        // runningThread is replaced below.
        continuePlaying = true

        // Matches the track's STREAM_VOICE_CALL; both settings are reset to normal in interrupt
        // and at the end of run.
        audioMgr.mode = AudioManager.MODE_IN_CALL
        audioMgr.isSpeakerphoneOn = true



        runningThread = object: Thread(){
            private var socket : DatagramSocket? = null
            private var codecStarted : Boolean = false
            // Counts packets larger than 10 bytes skipped while waiting for codec config data.
            private var csdWait = 0

            // Stops the worker by closing the socket rather than through the thread's interrupt
            // flag. A receive blocked on the closed socket throws SocketException, handled in
            // run's SocketException catch.
            override fun interrupt() {
                Log.e(tag, "Thread interrupted, closing socket and track for " +
                        "UDPListener!")

                socket?.close()
                try{
                    // The track is touched only if playback was ever triggered;
                    // IllegalStateException covers a track that run's own cleanup has already
                    // released.
                    if(bufferFilled){
                        track.stop()
                        track.flush()
                        track.release()
                    }
                } catch (e: IllegalStateException){
                    Log.e(
                        tag, "Skipping cleaning of " +
                                "UDPListener track as it is already released!")
                }
                playing = false
                refillBufferTimeoutTimer.cancel()
                audioMgr.isSpeakerphoneOn = false
                audioMgr.mode = AudioManager.MODE_NORMAL
                context.isStreamingSound = false
            }

            override fun run() {
                Process.setThreadPriority (Process.THREAD_PRIORITY_URGENT_AUDIO);
                // Started here so that a device that never sends ends the stream after
                // AUDIO_RECEIVE_TIMEOUT.
                lostConnectionCountdownTimer.start()
                try {
                    // Binding fails if port 50000 is already held, for example by another
                    // listener; this worker then ends at once.
                    socket = DatagramSocket(port)
                }catch (ex : BindException){
                    Log.e(tag, "BindException: " + ex.toString())
                    playing = false
                    refillBufferTimeoutTimer.cancel()
                    lostConnectionCountdownTimer.cancel()
                    continuePlaying = false
                    if (activityCallback != null) {
                        ThreadUtils.runOnUiThread { activityCallback.onSoundStreamingStopped(device)}
                    }
                    return
                }

                var codec : MediaCodec? = null

                try {
                    while (continuePlaying && !codecStarted) {
                        val mMediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 0 , 0)

                        val p = DatagramPacket(buffArray, buffArray.size)

                        socket?.receive(p)
                        packetsReceived = true

                        // Skip larger packets while waiting for the codec config data; after 5 use a fallback
                        if(p.length > 10 && csdWait < 5){
                            csdWait++
                            continue
                        }
                        // Trace: five 200-byte packets raise csdWait to 5, and the sixth packet,
                        // of any size, is dropped while the fixed csd-0 is used. A packet of 10
                        // bytes or less arriving earlier becomes csd-0 itself.
                        if(csdWait >= 5){
                            Log.e(tag, "CSD info not recieved, using hardcoded info.")
                            mMediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(-8, -24, 32, 0)))
                        }
                        else{
                            // The wrap shares buffArray, and configure reads it in this same pass,
                            // before the next receive reuses the array.
                            mMediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(p.data, 0, p.length))
                        }

                        // playing turns true before the decoder exists, so isPlaying reports the
                        // stream as started from the config packet on.
                        playing = true
                        if (activityCallback != null) {
                            activityCallback!!.onSoundStreamingStarted(device)
                        }

                        NotificationUtil.growStatusChangedUpdateBackgroundNotification(device, context)
                        // A failure to create this named decoder throws IOException, which ends in
                        // the IOException catch below.
                        codec = MediaCodec.createByCodecName("OMX.google.aac.decoder")

                        // setCallback gets no Handler, and this thread has no Looper, so callbacks
                        // run on the main looper. That is the same thread that runs the
                        // runOnUiThread block below, so the two feeding paths never interleave on
                        // the queues.
                        codec!!.setCallback(object : MediaCodec.Callback() {

                            override fun onOutputBufferAvailable(
                                codec: MediaCodec,
                                index: Int,
                                info: MediaCodec.BufferInfo
                            ) {
                                if (codecStarted) {
                                    val outBuff = codec.getOutputBuffer(index)!!
                                    val outArr = ByteArray(outBuff.remaining())
                                    outBuff.get(outArr, info.offset, info.size)

                                    if(outArr.isNotEmpty() && continuePlaying) {
                                        Log.i(tag, "Packet received: " + outArr.size)
                                        // A negative return is an AudioTrack error code and is
                                        // only logged.
                                        val writeReturn = track.write(outArr, 0, outArr.size)

                                        if (writeReturn < 0){
                                            Log.e(tag, "Track write returned:" + writeReturn)
                                        }
                                    }

                                    // Example: the 51st received datagram makes bufferCount 51,
                                    // and the next decoded output starts the track and the 500 ms
                                    // refill check. bufferCount counts datagrams, not decoded
                                    // outputs.
                                    if (bufferCount > 50 && !bufferFilled) {
                                        bufferFilled = true
                                        if(track.playState != AudioTrack.PLAYSTATE_PLAYING){
                                            Log.v(tag, "Enough packets buffered, resuming track..")
                                            track.play()
                                            refillBufferTimeoutTimer.start()
                                        }
                                    }
                                    // Returns the slot to the decoder; false because there is no
                                    // surface to render to.
                                    codec.releaseOutputBuffer(index, false)
                                }
                            }

                            // Feeds one waiting packet per freed slot, oldest first, and parks the
                            // slot index for the receive loop when nothing is waiting.
                            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                                // Check if buffer has something, if not add the index to pending
                                val inputBuffer = pendingBuffer.poll()
                                if(inputBuffer == null){
                                    if(!pendingInputIndex.contains(index)){
                                        pendingInputIndex.add(index)
                                    }
                                }
                                else{
                                    // Else feed the decoder with data in the input buffer
                                    try{

                                        val buffer = codec.getInputBuffer(index)!!
                                        buffer.put(inputBuffer.first, 0, inputBuffer.second)
                                        codec.queueInputBuffer(
                                            index, 0, inputBuffer.second,
                                            inputBuffer.third, 0
                                        )

                                    }catch (e : IllegalStateException){
                                        Log.e(tag,"Illegal state ex in queueInputBuffer")
                                        // Clearing codecStarted ends the receive loop after its
                                        // next packet, which leads to decoder shutdown.
                                        codecStarted = false
                                    }
                                }
                            }
                            override fun onOutputFormatChanged(
                                codec: MediaCodec,
                                format: MediaFormat
                            ) {
                                Log.v(tag, "Output format changed.")
                            }
                            override fun onError(
                                codec: MediaCodec,
                                e: MediaCodec.CodecException
                            ) {
                                Log.e(tag, "Exception occured,", e)
                                // reset leaves the codec uninitialized; clearing codecStarted lets
                                // the receive loop end so the stop and release code after it runs.
                                if(codecStarted){
                                    try{
                                        codec.reset()
                                        System.gc()
                                        codecStarted = false
                                    }catch (e : IllegalStateException){
                                        Log.e(tag,"Illegal state ex in stop codec")
                                    }
                                }
                            }
                        })

                        // With no surface or crypto, decoded PCM stays in output buffers. start
                        // triggers the input-slot callbacks, which park their indices until
                        // packets arrive.
                        codec.configure(mMediaFormat, null, null, 0)
                        codec.start()

                        sleep(10)

                        // Only now does the setup loop exit; until this point output callbacks do
                        // nothing.
                        codecStarted = true
                    }

                    // Each packet is copied out of the shared buffArray and queued with a
                    // timestamp. If a decoder slot is already parked, a fill is posted to the main
                    // thread.
                    while (continuePlaying && codecStarted) {
                        val p = DatagramPacket(buffArray, buffArray.size)
                        socket?.receive(p)
                        refilledPacket = true
                        packetsReceived = true

                        val clonedData = ByteArray(p.length)
                        p.data.copyInto(clonedData,  0, 0, p.length)
                        bufferCount++

                        pendingBuffer.offer (Triple(clonedData, p.length, (System.nanoTime() / 1000)))
                        val idx = pendingInputIndex.poll()

                        // The posted block polls pendingBuffer again instead of using the packet
                        // just added, because an input callback may have consumed it by then. If
                        // none is left, the index is parked again.
                        if(idx != null){
                            ThreadUtils.runOnUiThread {
                                // Take the oldest pending packet so packets stay in order
                                val next = pendingBuffer.poll()
                                if(next == null){
                                    if(!pendingInputIndex.contains(idx)){
                                        pendingInputIndex.add(idx)
                                    }
                                    return@runOnUiThread
                                }
                                try{
                                    // Get next buffer to be filled
                                    val buffer = codec!!.getInputBuffer(idx)!!
                                    buffer.put(next.first, 0, next.second)

                                    // Pass the filled buffer to decoder with timestamp
                                    codec!!.queueInputBuffer(
                                        idx, 0, next.second,
                                        next.third, 0
                                    )

                                } catch (e: IllegalStateException){
                                    Log.e(tag, "Illegal state ex in queueInputBuffer")
                                    codecStarted = false
                                }
                            }
                        }
                    }

                    // Reached when the receive loop ends without an exception, for example after a
                    // decoder error cleared codecStarted. stop may throw after a reset; that is
                    // logged before release.
                    if(codec != null){
                        try {
                            codec!!.stop()
                        } catch (e: IllegalStateException){
                            Log.v(tag, "IllegalStateException when ending stream!")
                        }
                        codec!!.release()
                        System.gc()

                        codecStarted = false
                    }

                    socket?.close()

                    if(bufferFilled){
                        try {
                            track.stop()
                            track.flush()
                            track.release()
                        } catch (e : IllegalStateException){
                            Log.e(tag, "IllegalState exception, trying to stop track which is already stopped ", e)
                        }
                    }
                    // Cleared so that a later start does not feed stale packets or old slot
                    // indices to a new decoder.
                    pendingInputIndex.clear()
                    pendingBuffer.clear()

                    System.gc()
                    playing = false
                    refillBufferTimeoutTimer.cancel()
                    audioMgr.isSpeakerphoneOn = false
                    audioMgr.mode = AudioManager.MODE_NORMAL
                    context.isStreamingSound = false
                    lostConnectionCountdownTimer.cancel()
                    if (activityCallback != null) {
                        ThreadUtils.runOnUiThread { activityCallback.onSoundStreamingStopped(device)}
                    }

                } catch (ex: SocketException) {
                    Log.e(tag, "SocketException: $ex")
                    codecStarted = false
                    codec?.release()
                    playing = false
                    refillBufferTimeoutTimer.cancel()
                    if (activityCallback != null) {
                        ThreadUtils.runOnUiThread { activityCallback.onSoundStreamingStopped(device)}
                    }

                } catch (ex: IOException) {
                    Log.e(tag, "IOException: $ex")
                    playing = false
                    refillBufferTimeoutTimer.cancel()
                    continuePlaying = false
                    if (activityCallback != null) {
                        ThreadUtils.runOnUiThread { activityCallback.onSoundStreamingStopped(device)}
                    }
                }
            }
        }
        runningThread!!.start()
    }
    /**
     * Underrun check every 500 ms while playing. Example: packets stop 300 ms after a check; the
     * next check sees the flag set and clears it, and the one after finds it still false. That
     * check pauses the track and zeroes bufferCount, so playback resumes only after 51 more
     * packets.
     */
    private val refillBufferTimeoutTimer = object: CountDownTimer(500, 500) {
        override fun onFinish() {

            if(!refilledPacket){
                Log.e(tag, "Packets missing, pausing track until more packets are buffered")
                bufferCount = 0
                bufferFilled = false
                track.pause()
            }
            refilledPacket = false
            start()

        }

        override fun onTick(millisUntilFinished: Long) {

        }
    }

    public fun getDevice(): Device{
        return device
    }

    public fun getContext(): SleepSessionService{
        return context
    }

    fun isPlaying(): Boolean{
        return playing
    }

    /**
     * Any assignment, true or false, interrupts and drops the current worker; both worker loops
     * read the flag on each pass.
     */
    public var continuePlaying: Boolean
        get() = continuePlay
        set(cont) {
            continuePlay = cont
            if(runningThread != null){
                runningThread!!.interrupt()
                runningThread = null
            }
        }
}
