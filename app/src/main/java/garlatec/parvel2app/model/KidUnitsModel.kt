/*
 * One unit entry: an expand flag, an integer type code and an optional name.
 */
package garlatec.parvel2app.model

class KidUnitsModel {

    var isExpand:Boolean = false
    var unittype:Int = 0
    var unitName:String? = null

}
