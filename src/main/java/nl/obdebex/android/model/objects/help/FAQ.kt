package nl.obdebex.android.model.objects.help

/**
 * The help pages of the website: its FAQ categories.
 */
class FAQ
{
    // Starts as an empty list rather than null.
    var faq: List<FAQCategory> = emptyList()
}
