/*
 * Reduces a block of interleaved PCM to 16 loudness bytes by windowing the frames, transforming
 * them and summing the bins of each band. analyze builds each frame from its sample bytes, scales
 * it by fullScale and a Hann weight into re, and runs fft in place over re and an all-zero im. It
 * then maps each band's edges from edge onto bin indices. fullScale is fixed from bitsPerSample at
 * construction, while bytesPerSample arrives with each call, so both must describe the same
 * format.
 */
package plugin.audiorecorder.spectrum

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin

/**
 * Turns little-endian PCM samples into the spectrum form of the audio player's spectrumCaptured
 * events: 16 bands growing geometrically from 100 Hz to 18 kHz, one byte (0 to 127) a band.
 */
class SpectrumAnalyzer(bitsPerSample: Int, private val channelCount: Int) {

    /**
     * The value is 2^(bits - 1): for 16 bits it is 32768, so samples fall from -1 up to just under
     * 1.
     */
    private val fullScale = 2.0.pow(bitsPerSample - 1)

    /**
     * The band sums of a Hann-windowed FFT over the largest power of two of frames in pcm, whose
     * samples alternate between the channels; a frame counts as the mean of its samples. A
     * full-scale tone gives about 127 in the band that holds its frequency; silence gives zeros.
     */
    fun analyze(pcm: ByteArray, sampleRate: Int, bytesPerSample: Int): ByteArray {
        // Only whole frames count: 4096 bytes of 16-bit stereo give 4096 / 2 / 2 = 1024, and a
        // trailing partial frame is ignored.
        val count = pcm.size / bytesPerSample / channelCount
        // Fewer than two frames cannot be transformed, so every band reads zero.
        if (count < 2) return ByteArray(BAND_COUNT)
        // Frames beyond the largest power of two are dropped: with 1000 frames, n is 512.
        val n = Integer.highestOneBit(count)
        val re = DoubleArray(n) { i ->
            val frame = (0 until channelCount).sumOf { channel ->
                val at = (i * channelCount + channel) * bytesPerSample
                // The top byte keeps its sign, the lower ones are unsigned.
                var sample = pcm[at + bytesPerSample - 1].toInt()
                // Bytes are folded from high to low. For 16 bits the loop runs once, and the bytes
                // 0xFF 0xFF give -1 shl 8 or 0xFF = -1.
                for (b in bytesPerSample - 2 downTo 0) {
                    sample = (sample shl 8) or (pcm[at + b].toInt() and 0xff)
                }
                sample
            }
            frame.toDouble() / channelCount / fullScale * (0.5 - 0.5 * cos(2 * PI * i / n))
        }
        val im = DoubleArray(n)
        fft(re, im)
        // At 44100 Hz with n = 1024, one bin spans about 43.07 Hz.
        val binHz = sampleRate.toDouble() / n
        return ByteArray(BAND_COUNT) { band ->
            val low = Math.rint(edge(band) / binHz).toInt()
            val high = maxOf(Math.rint(edge(band + 1) / binHz).toInt(), low + 1).coerceAtMost(n / 2)
            // 4 / n scales a full-scale tone's bin to 1: 2 for the one-sided spectrum, 2 for the window.
            val sum = (low until high).sumOf { hypot(re[it], im[it]) * 4 / n }
            (sum * 127).toInt().coerceIn(0, 127).toByte()
        }
    }

    /**
     * Edges grow geometrically: edge(0) is 100 Hz, edge(16) is 18000 Hz, and each edge is about
     * 1.383 times the one before.
     */
    private fun edge(band: Int) = MIN_HZ * (MAX_HZ / MIN_HZ).pow(band.toDouble() / BAND_COUNT)

    /** In-place iterative radix-2 FFT; the size must be a power of two. */
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        // Bit-reversal pass: j holds i's bit-reversed index and is advanced by adding one from the
        // top bit down with carries. Swapping only when i < j swaps each pair exactly once.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
                im[i] = im[j].also { im[j] = im[i] }
            }
        }
        // Butterfly stages: len doubles from 2 to n, and each stage combines entries len / 2 apart
        // using the twiddle factor e^(-2πik/len).
        var len = 2
        while (len <= n) {
            val angle = -2 * PI / len
            for (start in 0 until n step len) {
                for (k in 0 until len / 2) {
                    val wr = cos(angle * k)
                    val wi = sin(angle * k)
                    val a = start + k
                    val b = a + len / 2
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr
                    im[b] = im[a] - ti
                    re[a] += tr
                    im[a] += ti
                }
            }
            len = len shl 1
        }
    }

    private companion object {
        const val BAND_COUNT = 16
        const val MIN_HZ = 100.0
        const val MAX_HZ = 18000.0
    }
}
