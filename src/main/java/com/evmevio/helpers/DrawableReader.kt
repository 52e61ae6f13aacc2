/*
 * Lists drawable resources whose file names start with a given prefix. It walks the generated
 * R.drawable fields by reflection and resolves each one to its file name. A name is kept when the
 * character after the prefix is '_' or '.', its extension is in listOfExtension and it does not
 * contain excludeName. The kept names lose their extension and are sorted by the number in their
 * digits.
 */
package com.evmevio.helpers

import android.app.Activity
import android.util.TypedValue
import com.evmevio.R

class DrawableReader {

    companion object {
        fun getDrawableNames(
            activity: Activity,
            prefixName: String,
            excludeName: String = "",
            listOfExtension: ArrayList<String> = arrayListOf(".png", ".gif")
        ): List<String> {
            val drawableList = ArrayList<String>()
            val fields = R.drawable::class.java.declaredFields

            for (field in fields) {
                try {
                    val resourceId =
                        activity.resources.getIdentifier(
                            field.name,
                            "drawable",
                            activity.packageName
                        )
                    val typedValue = TypedValue()
                    activity.resources.getValue(resourceId, typedValue, true)
                    // Resources whose resolved value has no file path are skipped. Failed lookups
                    // throw and are logged by the catch below.
                    if (typedValue.string == null) continue

                    val resource =
                        typedValue.string.subSequence(
                            typedValue.string.lastIndexOf("/") + 1,
                            typedValue.string.length
                        ).toString()
                    // This removes every occurrence of the prefix, not only the leading one.
                    // key[0] then checks the character that followed it: with prefix frame,
                    // frame_3.png passes and frames3.png does not.
                    val key = resource.replace(prefixName, "", false)

                    if (!resource.startsWith(prefixName, false)) continue
                    for (type in listOfExtension) {
                        if (resource.endsWith(type, false) && (key[0] == '_' || key[0] == '.')
                        ) {
                            if (excludeName.isNotEmpty() && resource.contains(
                                    excludeName,
                                    false
                                )
                            ) continue
                            drawableList.add(resource.removeSuffix(type))
                            break
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Numeric order, not text order: frame_2 and frame_10 give 2 and 10, so frame_2 comes
            // first.
            drawableList.sortWith { a, b ->
                extractInt(a.removePrefix(prefixName)) - extractInt(
                    b.removePrefix(
                        prefixName
                    )
                )
            }
            return drawableList
        }

        internal fun extractInt(fileName: String): Int {
            // All digits are joined in order, so a1b2 gives 12. A name with no digits gives 0, and
            // a digit run beyond the Int range makes parseInt throw.
            val num = fileName.replace("\\D".toRegex(), "")
            return if (num.isEmpty()) 0 else Integer.parseInt(num)
        }
    }
}
