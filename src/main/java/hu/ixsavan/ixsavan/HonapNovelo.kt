package hu.ixsavan.ixsavan

//"honapnovelo" class----------------------------------------------------------------------------------------------
class HonapNovelo(private val honap: Int, private val honapvalt: (Int) -> Unit) : () -> Unit{
    /**
     * Passes the next month to the callback; at honap 12 or above nothing is called, so the count
     * never goes past 12.
     */
    override fun invoke(){
        if(honap < 12){
            //12. hónap után ne történjen semmi
            honapvalt(honap + 1)
        }
    }
}
