/*
 * Defines three repeat choices: daily, weekly or once.
 */
package es.renretia.app.data

enum class Repeat { DAILY, WEEKLY, ONCE }
