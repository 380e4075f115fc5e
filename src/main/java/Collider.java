/**
 * Marker kept in Screen.items and ActorController.shadow after a hit point is projected. Nothing
 * reads a member of it.
 */
final class Collider {}
