/*
 * Retrofit service interface for the backend API; ApiClient builds it against a base URL ending in
 * api/, so each relative path here resolves under it. Most calls return a Call that the caller
 * executes or enqueues, while the two login calls return RxJava Observables through the RxJava 2
 * adapter. Request and response bodies are converted with the shared Gson setup.
 */
package nl.obdebex.android.network;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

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

public interface ObdeBexApi {
    @GET("status") Call<Status> getStatus();

    @POST("toolbox/{toDoId}/results") Call<ResponseBody> postToolboxResults(@Path("toDoId") String toDoId, @Body ToolboxResults data);

    @GET("user") Call<User> getUser();

    /**
     * The pin and the secret are sent as URL query parameters, not in a request body.
     */
    @GET("login") Observable<LoginObject> login(@Query("pin") String pin, @Query("secret") String secret);

    /**
     * Sends a single multipart part, which the caller builds with its own name and content type.
     */
    @Multipart @POST("photo") Call<PhotoResponse> uploadPhoto(@Part MultipartBody.Part data);

    @POST("incident") Call<ResponseBody> postIncident(@Body Incident data);

    @GET("incidenttype") Call<EmbeddedIncidentTypes> getIncidentTypes();

    /**
     * Uses the same login endpoint as login(), identified by an aid query parameter instead of a
     * pin.
     */
    @GET("login") Observable<LoginObject> loginWithAid(@Query("aid") String aid, @Query("secret") String secret);

    @GET("incidentcause") Call<EmbeddedIncidentCauses> getIncidentCauses();

    @POST("inspection/selfAssignable/{inspectionId}") Call<ResponseBody> postPublicInspectionResults(@Path("inspectionId") String inspectionId, @Body InspectionResults data);

    @POST("toolboxresults/{assignId}") Call<ResponseBody> postToolboxResultsForAssign(@Path("assignId") String assignId, @Body ToolboxResults data);

    @GET("project") Call<EmbeddedProjects> getProjects();

    /**
     * The fixed query in the path limits the list to employees whose state is ACTIVE.
     */
    @GET("employee?states=ACTIVE") Call<EmbeddedEmployees> getEmployees();

    @POST("pushtoken") Call<ResponseBody> registerPushToken(@Body PushTokenRequest data);

    @GET("incident") Call<EmbeddedIncidents> getIncidents();

    @GET("inspection/selfAssignable") Call<EmbeddedPublicInspections> getPublicInspections();

    @GET("toolbox/assigned") Call<EmbeddedToolboxes> getAssignedToolboxes();

    /**
     * Unlike the other POST calls, this one returns the Project that the server sends back,
     * converted by Gson.
     */
    @POST("project") Call<Project> postProject(@Body Project data);

    @GET("inspection/assigned") Call<EmbeddedInspections> getAssignedInspections();

    /**
     * Returns the raw ResponseBody without Gson conversion.
     */
    @GET("check") Call<ResponseBody> ping();

    @POST("inspection/{toDoId}/results") Call<ResponseBody> postInspectionResults(@Path("toDoId") String toDoId, @Body InspectionResults data);
}
