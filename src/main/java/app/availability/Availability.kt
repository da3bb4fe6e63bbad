package app.availability

/** Whether the paired phone or watch can be reached over the Data Layer. */
enum class Availability { AVAILABLE, NOT_AVAILABLE }
