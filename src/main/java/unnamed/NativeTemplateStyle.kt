/*
 * Carries two display settings for TemplateView. The defaults give the compact template with the
 * ad button, and Builder takes no options, so every change goes through the setters.
 */
package unnamed

/** How TemplateView shows a native ad: template type (0 full screen, 5 compact) and call-to-action status (1 transparent, 2 ad button, else hidden). */
class NativeTemplateStyle {
    private var buttonStatus = 2
    private var type = 5

    fun setAdButtonStatus(status: Int) {
        buttonStatus = status
    }

    fun getAdButtonStatus(): Int = buttonStatus

    fun setTemplateType(templateType: Int) {
        type = templateType
    }

    fun getTemplateType(): Int = type

    class Builder {
        fun build(): NativeTemplateStyle = NativeTemplateStyle()
    }
}
