/*
 * Groups four read-only lists: sections, FAQ groups, icons and pages.
 */
package uk.co.lanbetro.core.modules.updater

public class MagnusData(
    public val sections: List<MagnusSection>,
    public val faqs: List<MagnusFaqs>,
    public val icons: List<MagnusIcon>,
    public val pages: List<MagnusPage>
)
