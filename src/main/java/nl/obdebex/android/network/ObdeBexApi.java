package nl.obdebex.android.network;

import d.a.i_2;

import h.d0;
import h.w;

import k.x.f_2;
import k.x.l;
import k.x.o;
import k.x.q;
import k.x.s;
import k.x.t;

import nl.obdebex.android.model.objects.EmbeddedEmployees;
import nl.obdebex.android.model.objects.EmbeddedIncidentCauses;
import nl.obdebex.android.model.objects.EmbeddedIncidentTypes;
import nl.obdebex.android.model.objects.EmbeddedIncidents;
import nl.obdebex.android.model.objects.EmbeddedInspections;
import nl.obdebex.android.model.objects.EmbeddedProjects;
import nl.obdebex.android.model.objects.EmbeddedPublicInspections;
import nl.obdebex.android.model.objects.EmbeddedToolboxes;
import nl.obdebex.android.model.objects.Incident;
import nl.obdebex.android.model.objects.LoginObject;
import nl.obdebex.android.model.objects.PhotoResponse;
import nl.obdebex.android.model.objects.Project;
import nl.obdebex.android.model.objects.Status;
import nl.obdebex.android.model.objects.User;
import nl.obdebex.android.model.objects.inspection.InspectionResults;
import nl.obdebex.android.model.objects.toolbox.ToolboxResults;
import nl.obdebex.android.push.PushTokenRequest;

/**
 * Backend endpoints relative to the /api/ base URL; every request passes through the auth
 * interceptor in ApiClient.
 */
public interface ObdeBexApi {
    @f_2("status") k.b_2<Status> getStatus();

    @o("toolbox/{toDoId}/results") k.b_2<d0> postToolboxResults(@s("toDoId") String toDoId, @k.x.a_2 ToolboxResults data);

    @f_2("user") k.b_2<User> getUser();

    /**
     * The PIN and secret are sent as query parameters on a GET request.
     */
    @f_2("login") i_2<LoginObject> login(@t("pin") String pin, @t("secret") String secret);

    /**
     * Multipart upload: the part must be built by the caller and sent as the single form part.
     */
    @l @o("photo") k.b_2<PhotoResponse> uploadPhoto(@q w.b_2 data);

    @o("incident") k.b_2<d0> postIncident(@k.x.a_2 Incident data);

    @f_2("incidenttype") k.b_2<EmbeddedIncidentTypes> getIncidentTypes();

    /**
     * Same login endpoint as login(), but it identifies the user by aid instead of pin.
     */
    @f_2("login") i_2<LoginObject> loginWithAid(@t("aid") String aid, @t("secret") String secret);

    @f_2("incidentcause") k.b_2<EmbeddedIncidentCauses> getIncidentCauses();

    /**
     * A public inspection is claimed by posting its results under the self-assignable path.
     */
    @o("inspection/selfAssignable/{inspectionId}") k.b_2<d0> selfAssignInspection(@s("inspectionId") String inspectionId, @k.x.a_2 InspectionResults data);

    /**
     * Used for toolboxes identified by assign id rather than by to-do id; see postToolboxResults.
     */
    @o("toolboxresults/{assignId}") k.b_2<d0> postToolboxResultsForAssign(@s("assignId") String assignId, @k.x.a_2 ToolboxResults data);

    @f_2("project") k.b_2<EmbeddedProjects> getProjects();

    /**
     * The filter is fixed in the path, so only employees in the ACTIVE state are returned.
     */
    @f_2("employee?states=ACTIVE") k.b_2<EmbeddedEmployees> getEmployees();

    @o("pushtoken") k.b_2<d0> postPushToken(@k.x.a_2 PushTokenRequest data);

    @f_2("incident") k.b_2<EmbeddedIncidents> getIncidents();

    @f_2("inspection/selfAssignable") k.b_2<EmbeddedPublicInspections> getPublicInspections();

    @f_2("toolbox/assigned") k.b_2<EmbeddedToolboxes> getAssignedToolboxes();

    @o("project") k.b_2<Project> postProject(@k.x.a_2 Project data);

    @f_2("inspection/assigned") k.b_2<EmbeddedInspections> getAssignedInspections();

    @f_2("check") k.b_2<d0> checkConnection();

    @o("inspection/{toDoId}/results") k.b_2<d0> postInspectionResults(@s("toDoId") String toDoId, @k.x.a_2 InspectionResults data);
}
