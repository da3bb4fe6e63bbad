/*
 * Maps a color space value to an android.graphics.ColorSpace in up to four steps. First, sixteen
 * constants from k_2 map to named platform spaces. Second, on API 34 and later, a match from
 * W0_2.a is returned if it is not null. Third, an F_2 instance is rebuilt as ColorSpace.Rgb, using
 * parametric transfer parameters when D() supplies them and its own transfer functions and range
 * otherwise. Anything still unmatched becomes SRGB.
 */
package ui.graphics

import android.graphics.ColorSpace
import android.os.Build
import ui.graphics.W0_2
import e0.F_2
import e0.c_2
import e0.k_2
import java.util.function.DoubleUnaryOperator

internal object AndroidColorSpaces {
    @JvmStatic
    fun toAndroidColorSpace(colorSpace: c_2): ColorSpace {
        return with(k_2) {
            // Each branch is an equality test against a value returned by k_2, checked in order,
            // and the first match wins.
            when (colorSpace) {
                G() -> ColorSpace.get(ColorSpace.Named.SRGB)
                m() -> ColorSpace.get(ColorSpace.Named.ACES)
                n() -> ColorSpace.get(ColorSpace.Named.ACESCG)
                o() -> ColorSpace.get(ColorSpace.Named.ADOBE_RGB)
                p() -> ColorSpace.get(ColorSpace.Named.BT2020)
                s() -> ColorSpace.get(ColorSpace.Named.BT709)
                t() -> ColorSpace.get(ColorSpace.Named.CIE_LAB)
                u() -> ColorSpace.get(ColorSpace.Named.CIE_XYZ)
                w() -> ColorSpace.get(ColorSpace.Named.DCI_P3)
                x() -> ColorSpace.get(ColorSpace.Named.DISPLAY_P3)
                y() -> ColorSpace.get(ColorSpace.Named.EXTENDED_SRGB)
                z() -> ColorSpace.get(ColorSpace.Named.LINEAR_EXTENDED_SRGB)
                A() -> ColorSpace.get(ColorSpace.Named.LINEAR_SRGB)
                B() -> ColorSpace.get(ColorSpace.Named.NTSC_1953)
                E() -> ColorSpace.get(ColorSpace.Named.PRO_PHOTO_RGB)
                F() -> ColorSpace.get(ColorSpace.Named.SMPTE_C)
                else -> {
                    // A null result from W0_2.a does not return; control falls through to the F_2
                    // check.
                    if (Build.VERSION.SDK_INT >= 34) {
                        val api34ColorSpace = W0_2.a(colorSpace)
                        if (api34ColorSpace != null) return@with api34ColorSpace
                    }
                    if (colorSpace is F_2) {
                        val whitePoint = colorSpace.F().c()
                        // A null D() selects the constructor built on transfer functions below
                        // instead of the one built on parameters.
                        val transferParams = colorSpace.D()?.let { params ->
                            ColorSpace.Rgb.TransferParameters(
                                params.a(),
                                params.b(),
                                params.c(),
                                params.d(),
                                params.e(),
                                params.f(),
                                params.g()
                            )
                        }
                        if (transferParams != null) {
                            return@with ColorSpace.Rgb(
                                colorSpace.f(),
                                colorSpace.C(),
                                whitePoint,
                                transferParams
                            )
                        } else {
                            // the transfer functions are captured once, when the color space is built
                            val oetf = colorSpace.z()
                            val eotf = colorSpace.v()
                            // The lambdas widen each result to Double because ColorSpace.Rgb takes
                            // DoubleUnaryOperator. d(0) and c(0) fill the constructor's min and
                            // max range slots.
                            return@with ColorSpace.Rgb(
                                colorSpace.f(),
                                colorSpace.C(),
                                whitePoint,
                                DoubleUnaryOperator { x -> oetf.invoke(x).toDouble() },
                                DoubleUnaryOperator { x -> eotf.invoke(x).toDouble() },
                                colorSpace.d(0),
                                colorSpace.c(0)
                            )
                        }
                    }

                    // Reached for any value that is not F_2 and matched no branch, and for API
                    // levels below 34 when nothing above matched.
                    ColorSpace.get(ColorSpace.Named.SRGB)
                }
            }
        }
    }
}
