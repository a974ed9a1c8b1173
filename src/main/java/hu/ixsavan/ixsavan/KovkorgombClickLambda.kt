/*
 * Handles a print result from konyhanyomtato: on a failed print it shows a message and changes
 * nothing, otherwise it writes the new aktiv_kor for the table order and refills the table.
 */
package hu.ixsavan.ixsavan

internal class KovkorgombClickLambda(
    private val owner: termekfelutes,
) : (konyhanyomtato.valasztype) -> Unit {
    override fun invoke(v: konyhanyomtato.valasztype) {
        // Only eredmeny 2 without a "Sikeres" text counts as failure; any other eredmeny moves on.
        if (v.eredmeny == 2 && !v.sikeresnyomtatas.contains("Sikeres")) {
            App.uzenet(
                owner,
                owner.szava("A következő kör blokkja nem nyomtatódott ki, a kör nem lépett tovább!"),
                null,
            )
        } else {
            owner.DB2exec(
                "UPDATE asztal_rendeles SET ${owner.syncfelcase},aktiv_kor =  '${owner.minkor}' WHERE asztalrendelesid =  '${owner.asztalrendelesid}'",
            )
            owner.asztalfeltolt()
        }
    }
}
