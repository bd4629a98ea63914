// Stand-in for an event of the hub's data, carrying the entity it is about.
package jetbrains.jetpass.api.event

class Event(val entity: Any)
