/*
 * Groups a list of MagnusFaq entries under one subject string.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusFaqs(val subject: String, val faqs: List<MagnusFaq>)
