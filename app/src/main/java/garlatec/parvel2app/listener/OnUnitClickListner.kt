/*
 * Callbacks for a unit list: a register tap passes the Device, and a row tap passes only its
 * position.
 */
package garlatec.parvel2app.listener

import garlatec.parvel2app.dataobjects.Device

interface OnUnitClickListner {
    fun onRegisterButtonClickListner(device: Device)
    fun onRowClicked(position: Int)


}
