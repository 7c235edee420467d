package ConnectionHandling.app;

/**
 * The works for the app, answered and licensed as GetCostCenters answers the cost centres.
 */
public class GetWorks extends GetCostCenters {

    public GetWorks() {
        table = "works";
    }
}
