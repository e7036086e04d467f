package es.renretia.app.data

import androidx.room.TypeConverter

/**
 * valueOf throws IllegalArgumentException when a stored name matches no constant.
 */
class Converters {
    @TypeConverter fun repeatToString(v: Repeat): String = v.name
    @TypeConverter fun stringToRepeat(v: String): Repeat = Repeat.valueOf(v)
    @TypeConverter fun statusToString(v: DoseStatus): String = v.name
    @TypeConverter fun stringToStatus(v: String): DoseStatus = DoseStatus.valueOf(v)
    @TypeConverter fun themeToString(v: ThemeChoice): String = v.name
    @TypeConverter fun stringToTheme(v: String): ThemeChoice = ThemeChoice.valueOf(v)
}
// Los enums se persisten por nombre estable; cambiar un nombre exige
// migración de base de datos.
