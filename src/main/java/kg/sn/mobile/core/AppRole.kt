/*
 * Distinguishes the customer and owner apps; MainActivity selects CUSTOMER.
 */
package kg.sn.mobile.core

enum class AppRole { CUSTOMER, OWNER }
