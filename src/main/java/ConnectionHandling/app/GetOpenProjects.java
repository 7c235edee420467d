package ConnectionHandling.app;

/**
 * The active projects for the app, answered and licensed as GetCostCenters answers the cost centres.
 */
public class GetOpenProjects extends GetCostCenters {

    public GetOpenProjects() {
        table = "projects";
        condition = "active=1 AND ";
    }
}
