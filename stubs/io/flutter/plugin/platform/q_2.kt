// Stand-in for a Flutter platform view; it only keeps the visibility it is told.
package io.flutter.plugin.platform

class q_2 {
    @JvmField var visible = true

    fun i(visible: Boolean) {
        this.visible = visible
    }
}
