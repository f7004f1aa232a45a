package app.logging;

public class IconCache {
}
