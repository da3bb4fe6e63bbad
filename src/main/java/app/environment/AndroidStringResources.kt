package app.environment

import android.content.Context
import app.telriren.core.StringResources
import resources.R

/**
 * Implementation of [StringResources] backed by the Android string resources.
 */
internal class AndroidStringResources(context: Context) : StringResources {
    /**
     * Only the Resources object is stored, not the context. Each getter below looks its string up
     * on every call, so nothing is cached here.
     */
    private val resources = context.resources
    /**
     * Each method returns one fixed resource id, and the pairing does not follow letter order.
     * Changing one means checking it against that method in StringResources, not its neighbours.
     * getString throws Resources.NotFoundException if the id is absent from the current resource
     * set.
     */
    override fun a(): String = resources.getString(R.string.p)

    override fun b(): String = resources.getString(R.string.l)

    override fun c(): String = resources.getString(R.string.J)

    override fun d(): String = resources.getString(R.string.b0)

    override fun e(): String = resources.getString(R.string.f0)

    override fun f(): String = resources.getString(R.string.j)

    override fun g(): String = resources.getString(R.string.g)

    override fun h(): String = resources.getString(R.string.d0)

    override fun i(): String = resources.getString(R.string.X)

    override fun j(): String = resources.getString(R.string.Y)

    override fun k(): String = resources.getString(R.string.x)

    override fun l(): String = resources.getString(R.string.i)

    override fun m(): String = resources.getString(R.string.N)

    override fun n(): String = resources.getString(R.string.K)

    override fun o(): String = resources.getString(R.string.s)

    override fun p(): String = resources.getString(R.string.V)

    override fun q(): String = resources.getString(R.string.Z)

    override fun r(): String = resources.getString(R.string.t)

    override fun s(): String = resources.getString(R.string.a0)

    override fun t(): String = resources.getString(R.string.g0)

    override fun u(): String = resources.getString(R.string.c)

    override fun v(): String = resources.getString(R.string.r)

    override fun w(): String = resources.getString(R.string.G)

    override fun x(): String = resources.getString(R.string.y)

    override fun y(): String = resources.getString(R.string.k)

    override fun z(): String = resources.getString(R.string.e0)

    override fun A(): String = resources.getString(R.string.h)

    override fun B(): String = resources.getString(R.string.u)

    override fun C(): String = resources.getString(R.string.I)

    override fun D(): String = resources.getString(R.string.c0)

    override fun E(): String = resources.getString(R.string.f)

    override fun F(): String = resources.getString(R.string.L)

    override fun G(): String = resources.getString(R.string.q)

    override fun H(): String = resources.getString(R.string.M)

    override fun I(): String = resources.getString(R.string.W)

    override fun J(): String = resources.getString(R.string.v)

    override fun K(): String = resources.getString(R.string.T)

    override fun L(): String = resources.getString(R.string.m)

    override fun M(): String = resources.getString(R.string.w)

    override fun N(): String = resources.getString(R.string.U)
}
